/*
 * Drains one client's stored events in batches of up to 50. It reads without removing and drops a
 * batch from storage only after the client accepted it.
 */
package com.torlatro.sdk.analytics

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

/**
 * Sends the stored events of one client, in batches, until none is left or the client fails.
 */
internal class Dispatcher(
    private val client: AnalyticsClient,
    private val storage: EventStorage,
    private val loop: EventsLoop
) {
    sealed class State {
        object Idle : State()
        object Sending : State()

        /**
         * Nothing is left to send.
         */
        object Done : State()

        /**
         * The client failed; the events it didn't send stay stored.
         */
        object Failed : State()
    }

    val state: MutableState<State> = MutableState.create(State.Idle)

    /**
     * The whole drain is a single action on the loop, so other loop actions, new dispatches among
     * them, wait until it ends.
     */
    fun start() = loop.post {
        state.update { State.Sending }
        while (true) {
            val batch = storage.read(client.tag, BATCH_SIZE)
            if (batch.isEmpty()) {
                state.update { State.Done }
                return@post
            }
            if (!client.send(batch)) {
                Log.analytics.w("${client.tag}: ${batch.size} events not sent")
                state.update { State.Failed }
                return@post
            }
            // Removal counts from the oldest end, which still matches the batch because add only
            // appends after it. For example, 120 stored events go out as 50, 50 and 20, and then
            // the empty read gives Done.
            storage.remove(client.tag, batch.size)
        }
    }

    private companion object {
        const val BATCH_SIZE = 50
    }
}
