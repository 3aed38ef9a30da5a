/*
 * Holds either one call's raw answer or its transport exception, and derives from them whether the
 * call succeeded, an error message and the result.
 */
package com.fenvevo.merchant.reader.network.rpcEvents

import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcException
import org.json.JSONObject

/**
 * The outcome of a JSON-RPC call: the answer, or why there is none. An answer with an "error"
 * member failed on the backend.
 */
open class rpcEvent(val response: JSONObject?, val error: JsonRpcException?) {

    /**
     * Success needs all three conditions: no exception, an answer, and no error member. An answer
     * that carries both result and error counts as failed.
     */
    val isSuccessful: Boolean
        get() = error == null && response != null && !response.has("error")

    /** Null for a successful call. */
    val printableErrorMessage: String?
        get() = error?.message
            ?: response?.optJSONObject("error")?.optString("message")
            ?: if (response == null) "No response" else null

    /** The "result" member of the answer. */
    val result: JSONObject?
        get() = response?.optJSONObject("result")
}
