/*
 * Wraps an upstream flow of CroneCommand values as a cold Flow whose collection routes each
 * upstream value through a SequenceFilterCollector bound to one command instead of straight to the
 * caller.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Filter [upstream] flow by [command].
 */
class CommandResponseFlow(
    private val upstream: Flow<CroneCommand>,
    private val command: CroneCommand,
) : Flow<CroneCommand> {

    /**
     * Each collect builds a fresh SequenceFilterCollector, so separate collections share no state,
     * and nothing is read from upstream until a caller collects.
     */
    override suspend fun collect(collector: FlowCollector<CroneCommand>) {
        upstream.collect(SequenceFilterCollector(collector, command))
    }
}
