/*
 * Plain description of a USB device. isDock is true only for the FT232R type.
 */
package com.torlatro.sdk.feature.cardreader.usb

data class UsbDevice(
    val deviceId: Int,
    val vendorId: Int,
    val productId: Int,
    val productName: String,
    val type: UsbDeviceType,
) {
    val isDock: Boolean
        get() = type == UsbDeviceType.FT232R
}
