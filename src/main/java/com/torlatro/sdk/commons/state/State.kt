package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import kotlinx.coroutines.channels.awaitClose

/**
 * A value that observers follow: each observer first gets the current value, then every change,
 * posted on its events loop.
 */
interface State<T> {
    val value: T

    fun addObserver(observer: StateObserver<T>)

    fun addObserver(observer: StateObserver<T>, eventsLoop: EventsLoop)

    fun removeObserver(observer: StateObserver<T>)
}

/**
 * Creates a [Flow] from the [State] which
 * sends events only and only if the state is observed.
 */
fun <T> State<T>.asFlow(eventsLoop: EventsLoop = EventsLoop.background): Flow<T> {
    return callbackFlow {
        val observer = object : StateObserver<T> {
            override fun onNext(state: T) {
                trySend(state)
            }
        }

        // The first emitted value is the current state, posted by addObserver.
        addObserver(observer, eventsLoop)

        // Runs when the collector cancels, so the state stops posting to this flow.
        awaitClose {
            removeObserver(observer)
        }
    }
}

fun <T> stateObserver(block: (state: T) -> Unit): StateObserver<T> {
    return object : StateObserver<T> {
        override fun onNext(state: T) {
            block(state)
        }
    }
}
