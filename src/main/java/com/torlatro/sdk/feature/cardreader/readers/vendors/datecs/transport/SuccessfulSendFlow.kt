/*
 * Turns a flow of CroneCommand replies into a flow of Send results; awaitSuccessfulSend uses it to
 * tag each filtered reply as successful.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Wrap to Send successful next.
 */
internal class SuccessfulSendFlow(private val upstream: Flow<CroneCommand>) : Flow<Send> {

    /**
     * A terminal such as firstOrNull stops after one item, which ends this upstream collection
     * too.
     */
    override suspend fun collect(collector: FlowCollector<Send>) {
        upstream.collect(SuccessfulSendCollector(collector))
    }
}
