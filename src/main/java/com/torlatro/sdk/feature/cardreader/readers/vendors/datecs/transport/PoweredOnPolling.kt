/*
 * Emits the transport's power state, then waits one second, repeating until the collector's
 * coroutine is cancelled.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emit power on state every second
 */
internal class PoweredOnPolling(private val transportImpl: ReaderTransportImpl) {
    suspend operator fun invoke(collector: FlowCollector<Boolean>) {
        while (true) {
            // The first value is emitted at once, before any delay.
            collector.emit(transportImpl.isPoweredOn())
            delay(1000L)
        }
    }
}
