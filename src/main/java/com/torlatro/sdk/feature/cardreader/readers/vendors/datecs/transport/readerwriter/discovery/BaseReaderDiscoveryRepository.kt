/*
 * Turns a stream of added and deleted discovery candidates into one merged stream of discovery
 * requests, with a repeating discovery loop for each new candidate key. Subclasses supply the
 * candidate events, build a reader writer for each attempt and perform the discovery itself. Each
 * loop emits a request, waits until a consumer runs that request's discovery, then waits on the
 * result's disconnection flow, disconnects, pauses and starts again. A boolean state flow per key
 * is shared between requests() and the loop, set false on deletion and gating the loop through
 * takeWhileTrue.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.takeUntilFalse
import com.torlatro.sdk.feature.cardreader.readers.takeWhileTrue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

internal abstract class BaseReaderDiscoveryRepository<K, D : DiscoveryCandidate, RW : TransportReaderWriter> : ReaderDiscoveryRepository {
    /**
     * The loop never ends by itself. Each pass builds a new reader writer, state and deferred, so
     * an attempt never reuses the previous connection.
     */
    private fun discoveryRequests(candidate: D): Flow<DiscoveryRequest> {
        return flow {
            while (true) {
                logger.d("Requesting discovery for $candidate")
                val readerWriter = readerWriter(candidate)
                // Shared by the emitted request's flow and the finally block. Setting it false
                // ends that flow through takeUntilFalse.
                val discoveryState = MutableStateFlow(true)
                val discoveryResult = CompletableDeferred<DiscoveryResult?>()
                try {
                    emit(
                        DiscoveryRequest(candidate = candidate) { cachedReaderInfo ->
                            flow<DiscoveryResult?> {
                                discover(
                                    candidate = candidate,
                                    readerWriter = readerWriter,
                                    cachedReaderInfo = cachedReaderInfo,
                                ).also { discoveryResult.complete(value = it) }
                                    ?.let { emit(value = it) }
                            }
                                .takeUntilFalse(isAlive = discoveryState)
                                .onCompletion { discoveryState.value = false }
                        },
                    )

                    logger.d("Waiting for discovery result")
                    // Completes only once the consumer collects the request's flow and discover
                    // returns, so the loop stays here until then or until it is cancelled.
                    val result = discoveryResult.await()
                    logger.d("Discovery result: ${result != null}. Waiting for disconnection")
                    // A null result, or a null disconnection flow, skips the wait and goes
                    // straight to cleanup and the next attempt.
                    result?.disconnectionFlow?.let {
                        it.collect()
                        logger.d("Disconnected from $candidate")
                    }
                } finally {
                    // Also runs on cancellation, so the reader writer is disconnected whichever
                    // way the attempt ends.
                    discoveryState.value = false
                    readerWriter.disconnect()
                }

                // Pause before the next discovery attempt
                delay(3000L)
            }
        }
    }

    override fun requests(): Flow<DiscoveryRequest> {
        // Entries are never removed, only set to false.
        val requestStates = mutableMapOf<K, MutableStateFlow<Boolean>>()
        return candidateEvents()
            .flatMapMerge { event ->
                logger.d("New discovery candidate $event")
                when (event) {
                    is DiscoveryCandidateEvent.Added -> {
                        // For the events Added(A) then Added(A), the second event finds A already
                        // in the map. It sets A's state back to true and merges an empty flow, so
                        // only a key's first Added starts a loop.
                        val hasState = requestStates.containsKey(key = event.key)

                        (requestStates.getOrPut(key = event.key) { MutableStateFlow(value = true) })
                            .also { it.value = true }
                            .takeIf { !hasState }
                            ?.let {
                                discoveryRequests(candidate = event.candidate)
                                    .takeWhileTrue(isAlive = it)
                            } ?: emptyFlow()
                    }

                    is DiscoveryCandidateEvent.Deleted -> {
                        // A Deleted event for an unknown key changes nothing.
                        requestStates[event.key]?.value = false
                        emptyFlow()
                    }
                }
            }
    }

    abstract val tag: String

    abstract fun candidateEvents(): Flow<DiscoveryCandidateEvent<K, D>>

    /**
     * Called once for each discovery attempt.
     */
    abstract suspend fun readerWriter(candidate: D): RW

    abstract suspend fun discover(
        candidate: D,
        readerWriter: RW,
        cachedReaderInfo: ReaderInfo?,
    ): DiscoveryResult?

    val logger: Log by lazy { Log.get(tag = tag) }
}
