/*
 * Parses a backend reply body into its status code and optional payload, and turns every JSON
 * error into IOException so that callers handle one exception type.
 */
package com.torlatro.sdk.commons.network

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * The envelope of a card payment backend response: its own status code and an optional payload.
 */
class Response(val status: Int, private val payload: JSONObject?) {
    val hasPayload: Boolean get() = payload != null

    /**
     * Throws IOException when the reply had no payload; otherwise the parser decides the result
     * and may throw too.
     */
    @Throws(IOException::class)
    fun <T> payload(parser: Parser<T>): T = parser.parse(payload ?: throw IOException("No payload"))

    fun interface Parser<T> {
        @Throws(IOException::class)
        fun parse(json: JSONObject): T
    }
}

fun interface ResponseParser {
    @Throws(IOException::class)
    fun parse(body: String): Response

    companion object {
        /**
         * Reads RESPONSE_CODE and PAYLOAD; a body that is no JSON object fails with IOException.
         */
        fun create(): ResponseParser = ResponseParser { body ->
            try {
                val json = JSONObject(body)
                // getInt throws when the code is missing, which becomes IOException below;
                // optJSONObject gives null for a missing payload or one that is no object.
                Response(json.getInt(KEY_RESPONSE_CODE), json.optJSONObject(KEY_PAYLOAD))
            } catch (e: JSONException) {
                throw IOException("Syntax error", e)
            }
        }
    }
}
