package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

/**
 * One attachment of a USB device: attaching it again gives another session id.
 */
internal data class UsbDeviceAttachmentSession(
    val usbDevice: UsbDevice,
    val sessionId: String
)
