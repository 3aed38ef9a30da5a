/*
 * Base of the module's JSON-RPC calls. A subclass names the service and the method, supplies the
 * params, and chooses which event type its answer is turned into.
 */
package com.fenvevo.merchant.reader.network.rpcActions

import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcException
import com.fenvevo.merchant.reader.network.rpcEvents.rpcEvent
import org.json.JSONObject

/**
 * A JSON-RPC call to a backend service ([host]): the method [function] with its parameters.
 */
open class rpcAction(val host: String, val function: String) {

    /**
     * Empty unless a subclass overrides it, and a new object is built on each read.
     */
    open val params: JSONObject get() = JSONObject()

    /**
     * Wraps the call in a JSON-RPC 2.0 envelope. The caller supplies the id, and rpcReaderManager
     * gives each request a fresh one.
     */
    fun toJson(id: Int): JSONObject = JSONObject()
        .put("jsonrpc", "2.0")
        .put("method", function)
        .put("params", params)
        .put("id", id)

    /** The event that the answer (or the failure) of this call makes. */
    open fun createEvent(response: JSONObject?, error: JsonRpcException?): rpcEvent = rpcEvent(response, error)
}
