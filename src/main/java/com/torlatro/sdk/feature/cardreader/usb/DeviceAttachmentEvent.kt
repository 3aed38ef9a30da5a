/*
 * Sealed pair of events telling whether a USB device was plugged in or removed.
 */
package com.torlatro.sdk.feature.cardreader.usb

sealed interface DeviceAttachmentEvent {

    val usbDevice: UsbDevice

    data class Attached(
        override val usbDevice: UsbDevice,
    ) : DeviceAttachmentEvent

    data class Detached(
        override val usbDevice: UsbDevice,
    ) : DeviceAttachmentEvent
}
