/*
 * Runs one dispatching round at a time across all clients. Every entry point runs as an action on
 * the events loop, so state, again and the dispatcher callbacks are touched only from that loop. A
 * round makes a fresh Dispatcher per client and returns to Ready once each one is done or failed.
 */
package com.torlatro.sdk.analytics

import com.torlatro.sdk.analytics.AnalyticsManager.State
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.stateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import org.json.JSONObject

/**
 * Stores the events and sends them through one [Dispatcher] a client. A dispatching asked for
 * while one runs starts again once it ends, so the events stored meanwhile go out too.
 */
internal class AnalyticsManagerImpl(
    private val clients: List<AnalyticsClient>,
    private val storage: EventStorage,
    private val loop: EventsLoop
) : AnalyticsManager {

    override val state: MutableState<State> = MutableState.create(State.Ready)

    private var again = false

    /**
     * A null [tag] stores the event for every client.
     */
    override fun dispatch(tag: String?, json: JSONObject, scheduler: Scheduler) = loop.post {
        if (tag != null) {
            storage.add(tag, json)
        } else {
            // The same JSON is written once per client tag, so each client later sends its own
            // copy.
            clients.forEach { storage.add(it.tag, json) }
        }
        scheduler.schedule(this)
    }

    override fun startDispatching() = loop.post {
        if (state.value !is State.Ready) {
            again = true
            return@post
        }
        again = false
        val observers = clients.map { client ->
            Dispatcher(client, storage, loop) to stateObserver<Dispatcher.State> { onDispatcherChanged() }
        }
        state.update { State.Working(observers) }
        // The observer is attached before start, and start itself posts to the loop, so no state
        // change of the dispatcher goes unseen.
        observers.forEach { (dispatcher, observer) ->
            dispatcher.state.addObserver(observer, loop)
            dispatcher.start()
        }
    }

    private fun onDispatcherChanged() {
        val working = state.value as? State.Working ?: return
        // A failed client doesn't hold the round open: Herd done and Gdp failed ends it, while
        // Herd done and Gdp sending doesn't.
        val finished = working.observers.all { (dispatcher, _) ->
            dispatcher.state.value.let { it is Dispatcher.State.Done || it is Dispatcher.State.Failed }
        }
        if (!finished) return
        working.observers.forEach { (dispatcher, observer) -> dispatcher.state.removeObserver(observer) }
        state.update { State.Ready }
        // The next round makes new dispatchers for every client, so the events a failed client
        // kept are tried again too.
        if (again) startDispatching()
    }
}
