/*
 * Forwards only the first element of each emitted list downstream; empty lists emit nothing and
 * the remaining elements are dropped.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector

internal class FirstItemFilterCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        val itemToEmit = value.firstOrNull() ?: return
        collector.emit(itemToEmit)
    }
}
