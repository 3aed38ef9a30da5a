/*
 * Passes on only values whose sequence equals the given command's, matching replies to a request;
 * each value must be a CroneCommand, or the cast throws.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import kotlinx.coroutines.flow.FlowCollector

internal class SequenceFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val command: CroneCommand
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if ((value as CroneCommand).sequence == command.sequence) {
            collector.emit(value)
        }
    }
}
