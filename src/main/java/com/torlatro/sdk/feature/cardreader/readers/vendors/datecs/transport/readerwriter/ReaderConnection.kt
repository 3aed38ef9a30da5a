/*
 * Describes one connected reader by id and info, along with a live list of the transports it can
 * use. The first entry in that list is treated as the active one.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import kotlinx.coroutines.flow.StateFlow

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal data class ReaderConnection(
    val id: String,
    val info: ReaderInfo,
    val transportTypes: StateFlow<List<ReaderTransportType>>,
) {
    /**
     * Reads the flow's current value, so the answer can change between calls, and an empty list
     * gives null.
     */
    fun activeTransportType(): TransportType? = transportTypes.value.firstOrNull()?.transportType
    /**
     * Usb and Dock both carry a USB device, while Bluetooth and an empty list give null.
     */
    val activeUsbDevice: UsbDevice?
        get() = when (val firstTransport = transportTypes.value.firstOrNull()) {
            is ReaderTransportType.Usb -> firstTransport.usbDevice
            is ReaderTransportType.Dock -> firstTransport.usbDevice
            is ReaderTransportType.Bluetooth -> null
            null -> null
        }
}
