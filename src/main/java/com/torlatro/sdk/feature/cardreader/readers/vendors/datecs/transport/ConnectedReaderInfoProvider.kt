/*
 * Gives callers access to connected readers: a suspending search for a reader connection by USB
 * device, which may return null, and a map of connections keyed by string, held per transport
 * type.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportTypesState
import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

/**
 * Provides information about connected readers and their connections
 */
internal interface ConnectedReaderInfoProvider {

    suspend fun findReaderWithConnectionByDevice(usbDevice: UsbDevice): ReaderConnection?

    val connections: TransportTypesState<Map<String, ReaderConnection>>

    companion object {

        // Returns the transport repository built from the context, so callers see it only through
        // this interface.
        fun create(context: Context): ConnectedReaderInfoProvider =
            ReaderTransportRepository.create(context)
    }
}
