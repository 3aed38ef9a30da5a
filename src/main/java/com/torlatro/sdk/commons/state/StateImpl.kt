/*
 * Keeps one value under the instance lock and pushes each change to registered observers, each on
 * the events loop it registered with. update transforms the value under the lock, stops if the
 * result is the same reference, runs the optional mutate hook, then posts the new value to every
 * record. Removing an observer clears its record, so callbacks already posted for it do nothing.
 */
package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

internal class StateImpl<T>(
    initial: T,
    private val mutate: ((before: T, after: T) -> Unit)?,
    private val defaultEventsLoop: () -> EventsLoop
) : MutableState<T> {

    private val observers = mutableListOf<ObserverRecord<T>>()

    private var isMutating = false

    private var _state = initial

    override val value: T
        get() = synchronized(this) { _state }

    override fun addObserver(observer: StateObserver<T>) {
        addObserver(observer, defaultEventsLoop())
    }

    override fun addObserver(observer: StateObserver<T>, eventsLoop: EventsLoop) {
        val record = ObserverRecord(observer, eventsLoop)

        // The current state is read and posted under the lock, so the first onNext always carries
        // the value seen at registration, ahead of later updates. Adding an observer twice posts nothing.
        synchronized(this) {
            if (observers.any { it.observer == observer }) {
                return
            }

            observers.add(record)

            val state = _state
            eventsLoop.post { record.observer?.onNext(state) }
        }
    }

    override fun removeObserver(observer: StateObserver<T>) {
        synchronized(this) {
            observers.removeAll {
                if (it.observer == observer) {
                    // Clearing the volatile field makes any onNext already posted to this record's
                    // loop a no-op after removal.
                    it.observer = null
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Returns false when action returns the identical reference, for example the same list
     * instance even if changed in place, so observers are not notified; equals is never consulted.
     */
    override fun update(action: (T) -> T): Boolean {
        synchronized(this) {
            if (isMutating) {
                throw AssertionError("Nested changes are not allowed")
            }

            val before = this._state

            val after = action(before)

            if (before === after) {
                return false
            }

            this._state = after

            // The lock is reentrant, so only this flag stops mutate from calling update on the
            // same thread.
            isMutating = true
            mutate?.invoke(before, after)
            isMutating = false

            observers.forEach {
                it.processor.post { it.observer?.onNext(after) }
            }
        }

        return true
    }

    class ObserverRecord<T>(@Volatile var observer: StateObserver<T>?, val processor: EventsLoop)
}
