package com.torlatro.sdk.feature.cardreader.usb

/**
 * An event about the connection of a USB device.
 */
interface DeviceConnectionEvent {

    /**
     * The USB device associated with the event.
     */
    val usbDevice: UsbDevice

    /**
     * The USB device is connected.
     */
    data class Connected(
        override val usbDevice: UsbDevice,
    ) : DeviceConnectionEvent

    /**
     * The USB device is disconnected.
     */
    data class Disconnected(
        override val usbDevice: UsbDevice,
    ) : DeviceConnectionEvent
}
