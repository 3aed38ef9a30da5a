/*
 * Wraps a refunds callback so each success or failure is posted to the events loop rather than
 * delivered on the calling thread.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.thread.EventsLoop

internal class CallbackWrapper<T : Any, E : Any>(
    private val eventsLoop: EventsLoop,
    private val callback: RefundsManager.Callback<T, E>,
) : RefundsManager.Callback<T, E> {
    override fun onFailure(reason: E) {
        eventsLoop.post {
            callback.onFailure(reason)
        }
    }

    override fun onSuccess(payload: T) {
        eventsLoop.post {
            callback.onSuccess(payload)
        }
    }
}
