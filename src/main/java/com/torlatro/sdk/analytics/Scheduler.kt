/*
 * Lets the caller choose when a stored event starts the sending; the built-in choice starts a
 * round at once.
 */
package com.torlatro.sdk.analytics

/**
 * Tells when the events just stored are sent.
 */
internal fun interface Scheduler {
    fun schedule(manager: AnalyticsManager)

    companion object {
        /**
         * Sends at once.
         */
        val Immediate = Scheduler { it.startDispatching() }
    }
}
