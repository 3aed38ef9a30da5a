/*
 * A read-only view of a USB device: its ids, product name and interfaces.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

internal interface UsbDeviceWrapper {
    val deviceId: Int
    val vendorId: Int
    val productId: Int
    val productName: String
    val interfaces: List<UsbInterfaceWrapper>
}
