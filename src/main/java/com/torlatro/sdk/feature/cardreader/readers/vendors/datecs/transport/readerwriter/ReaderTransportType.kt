/*
 * Names the three ways a reader can be attached, and maps each one to the shared TransportType.
 * The Usb and Dock cases also carry their USB device.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal sealed interface ReaderTransportType {
    val transportType: TransportType

    /**
     * This is a single object because the Bluetooth case carries no per-device data here.
     */
    object Bluetooth : ReaderTransportType {
        override val transportType: TransportType = TransportType.Bluetooth
    }

    data class Usb(val usbDevice: UsbDevice) : ReaderTransportType {
        override val transportType: TransportType = TransportType.Usb
    }

    data class Dock(val usbDevice: UsbDevice) : ReaderTransportType {
        override val transportType: TransportType = TransportType.Dock
    }
}
