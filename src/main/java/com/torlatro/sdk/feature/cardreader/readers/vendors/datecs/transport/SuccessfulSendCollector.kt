/*
 * Adapts a Send collector so it accepts CroneCommand values, wrapping each received command in
 * Send.Successful before passing it downstream.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Wrap to Send successful next.
 */
internal class SuccessfulSendCollector(
    private val collector: FlowCollector<Send>
) : FlowCollector<CroneCommand> {

    /**
     * Suspends until downstream accepts the value, so downstream cancellation propagates back to
     * the upstream emitter.
     */
    override suspend fun emit(value: CroneCommand) {
        collector.emit(Send.Successful(value))
    }
}
