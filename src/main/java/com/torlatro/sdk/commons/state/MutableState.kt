/*
 * Adds writing to an observed state: an update replaces the value through a function, and an
 * optional hook sees each change.
 */
package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

/**
 * Changing the value in place and returning the same instance notifies no one, so an update must
 * return a new instance.
 */
interface MutableState<T> : State<T> {
    /**
     * Replaces the value with the result of [action]. Returns false, and notifies no one, when
     * [action] returns the same instance.
     */
    fun update(action: (T) -> T): Boolean

    companion object {
        /**
         * [mutate] runs inside each update with the old and the new value. Observers added without
         * an events loop are called on the main thread.
         */
        fun <T> create(initial: T, mutate: ((before: T, after: T) -> Unit)? = null): MutableState<T> =
            StateImpl(initial, mutate) { EventsLoop.main }
    }
}
