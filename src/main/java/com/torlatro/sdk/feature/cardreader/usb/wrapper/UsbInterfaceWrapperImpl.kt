/*
 * Wraps a USB interface. On every access, endpoints creates a fresh UsbEndpointWrapperImpl for
 * each index from zero to endpointCount minus one.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbInterface

internal class UsbInterfaceWrapperImpl(val usbInterface: UsbInterface) : UsbInterfaceWrapper {
    override val id get() = usbInterface.id
    override val endpoints: List<UsbEndpointWrapper>
        get() = (0 until usbInterface.endpointCount).map { UsbEndpointWrapperImpl(usbInterface.getEndpoint(it)) }
}
