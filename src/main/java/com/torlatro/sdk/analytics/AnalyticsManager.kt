/*
 * Defines the analytics manager contract, which starts dispatching, dispatches JSON events with a
 * scheduler and exposes a Ready or Working state. The companion builds one process-wide
 * implementation from two clients, event storage and the analytics loop.
 */
package com.torlatro.sdk.analytics

import android.content.Context

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

import org.json.JSONObject

internal interface AnalyticsManager {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun startDispatching()

    fun dispatch(tag: String?, json: JSONObject, scheduler: Scheduler)

    sealed class State {
        object Ready : State() {
            override fun toString() = "Ready"
        }

        // Working carries each dispatcher paired with an observer of that dispatcher's state.
        class Working(val observers: List<Pair<Dispatcher, StateObserver<Dispatcher.State>>>) : State() {
            override fun toString() = "Working"
        }
    }

    companion object {
        /**
         * Volatile, so a manager stored inside the lock is visible to threads reading it outside
         * the lock.
         */
        @Volatile
        private var analytics: AnalyticsManager? = null

        // Double-checked locking so only one manager is ever created
        fun getInstance(context: Context, isDebug: Boolean = false): AnalyticsManager {
            return analytics ?: synchronized(this) {
                analytics ?: run {
                    val clientHerd = HerdAnalyticsClient.create(isDebug)
                    val clientGdp = GdpAnalyticsClient.create(isDebug)
                    val storage = EventStorage.create(context)
                    // Only the first call's context and isDebug take effect. Later calls return
                    // the cached manager and ignore their arguments.
                    AnalyticsManagerImpl(listOf(clientHerd, clientGdp), storage, EventsLoop.analyticsLoop).also {
                        analytics = it
                    }
                }
            }
        }
    }
}
