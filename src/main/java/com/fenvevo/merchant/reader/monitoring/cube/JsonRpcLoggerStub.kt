/*
 * Provides a JsonRpcLogger that drops every call, for builds or tests that should not report cube
 * results.
 */
package com.fenvevo.merchant.reader.monitoring.cube

import javax.inject.Inject
import org.json.JSONObject

// Implementation that logs nothing
class JsonRpcLoggerStub @Inject constructor() : JsonRpcLogger {

    /**
     * Ignores all arguments.
     */
    override fun logCubeResult(
        apiUrl: String,
        httpResponseCode: Int?,
        jsonRequest: JSONObject,
        errorDomain: Class<out Exception>?,
        errorReason: Int?
    ) {
        // no-op stub
    }

    /**
     * Does not parse the response at all.
     */
    override fun logCubeResultFromJsonResponse(
        apiUrl: String,
        httpResponseCode: Int?,
        jsonRequest: JSONObject,
        errorDomain: Class<out Exception>?,
        jsonResponse: JSONObject?
    ) {
        // no-op stub
    }
}
