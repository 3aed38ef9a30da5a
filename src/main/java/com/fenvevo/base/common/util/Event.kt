/*
 * Wraps a value with a one-shot read flag; peekContent ignores the flag.
 */
package com.fenvevo.base.common.util

/**
 * A value handed out once, e.g. a navigation command kept in LiveData.
 */
open class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /** The content the first time, null after. */
    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) {
            null
        } else {
            // The flag is set before returning, so for Event("open") the first read gives "open"
            // and every later read gives null.
            hasBeenHandled = true
            content
        }

    /** The content, whether handed out or not. */
    fun peekContent(): T = content
}
