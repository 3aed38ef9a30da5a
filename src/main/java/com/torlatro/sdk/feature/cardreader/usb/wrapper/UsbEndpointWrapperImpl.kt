/*
 * Wraps an endpoint and maps Android's direction constants to DataDirection, with any other value
 * giving UNKNOWN. Its maxPacketSize sets the read buffer size in readWithUsbRequest.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint

import com.torlatro.sdk.feature.cardreader.usb.DataDirection

internal class UsbEndpointWrapperImpl(val endpoint: UsbEndpoint) : UsbEndpointWrapper {

    override val direction: DataDirection
        get() = when (endpoint.direction) {
            UsbConstants.USB_DIR_IN -> DataDirection.IN
            UsbConstants.USB_DIR_OUT -> DataDirection.OUT
            else -> DataDirection.UNKNOWN
        }

    override val maxPacketSize: Int
        get() = endpoint.maxPacketSize
}
