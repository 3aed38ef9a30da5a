/*
 * Exposes an Android USB device through the wrapper interface. Each getter reads the device on
 * every access, productName is never null, and interfaces builds a new wrapper list each time.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbDevice

internal class UsbDeviceWrapperImpl(val usbDevice: UsbDevice) : UsbDeviceWrapper {
    override val deviceId get() = usbDevice.deviceId
    override val productName get() = usbDevice.productName ?: ""
    override val vendorId get() = usbDevice.vendorId
    override val productId get() = usbDevice.productId
    override val interfaces: List<UsbInterfaceWrapper>
        get() = (0 until usbDevice.interfaceCount).map {
            UsbInterfaceWrapperImpl(usbDevice.getInterface(it))
        }
}
