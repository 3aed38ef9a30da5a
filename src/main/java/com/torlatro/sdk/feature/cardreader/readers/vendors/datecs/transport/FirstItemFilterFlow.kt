/*
 * Cold flow yielding the first item of each non-empty upstream list; [a, b], [], [c] yields a, c.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FirstItemFilterFlow<T>(
    private val upstream: Flow<List<T>>
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(FirstItemFilterCollector(collector))
    }
}
