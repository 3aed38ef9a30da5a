/*
 * Cold flow narrowing each per-serial map to this reader's value, so {A: x, B: y} for serial A
 * yields x.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SerialNumberFilterFlow<T>(
    private val upstream: Flow<Map<String, T>>,
    private val transportImpl: ReaderTransportImpl
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(SerialNumberFilterCollector(collector, transportImpl))
    }
}
