/*
 * Splits a JSON-RPC event between a success callback and an error callback by its isSuccessful
 * flag.
 */
package com.fenvevo.merchant.reader.helpers

import com.fenvevo.merchant.reader.network.rpcEvents.rpcEvent

/**
 * Hands the outcome of a JSON-RPC call to its caller.
 */
object RpcEventProgressHelper {

    /** Hears a call's answer of type [T], or its failure. */
    abstract class ResponseProgressHandler<T : rpcEvent> {
        abstract fun onSuccess(event: T)

        abstract fun onError(event: rpcEvent?)

        @Suppress("UNCHECKED_CAST")
        fun onResponse(event: rpcEvent) {
            // The cast is unchecked, so a successful event that reaches here must already be of
            // type T.
            if (event.isSuccessful) onSuccess(event as T) else onError(event)
        }
    }
}
