package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbEndpointWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbInterfaceWrapper

/**
 * The interface a connection claims, with the endpoint it reads from and the one it writes to.
 */
internal data class ReadWriteEndpoints(
    val endpointInterface: UsbInterfaceWrapper,
    val read: UsbEndpointWrapper,
    val write: UsbEndpointWrapper,
)
