package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector

// Forwards only the entry stored under the transport's serial number.
internal class ReaderTransportMappedCollector(
    private val downstream: FlowCollector<UInt?>,
    private val transport: ReaderTransportImpl
) : FlowCollector<Map<String, UInt?>> {
    override suspend fun emit(value: Map<String, UInt?>) {
        // A missing serial-number key emits null downstream instead of failing; the serial number
        // is read again on every emission.
        downstream.emit(value[transport.serialNumber])
    }
}
