/*
 * Forwards this reader's value from each serial-keyed map, also skipping null values; the serial
 * number is reread from the transport on every emission.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters out emission of map without key serialNumber.
 */
internal class SerialNumberFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val transportImpl: ReaderTransportImpl
) : FlowCollector<Map<String, T>> {
    override suspend fun emit(value: Map<String, T>) {
        val itemToEmit = value[transportImpl.serialNumber] ?: return
        collector.emit(itemToEmit)
    }
}
