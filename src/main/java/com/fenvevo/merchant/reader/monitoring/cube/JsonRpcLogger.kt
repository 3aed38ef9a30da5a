/*
 * Declares how the outcome of a backend JSON-RPC call is reported: the URL, the HTTP status if
 * there is one, the request and the exception class if there is one.
 */
package com.fenvevo.merchant.reader.monitoring.cube

import org.json.JSONObject

/**
 * Reports the outcome of each JSON-RPC call to the backend ("cube").
 */
interface JsonRpcLogger {
    /**
     * Takes the error reason as a nullable integer.
     */
    fun logCubeResult(
        apiUrl: String,
        httpResponseCode: Int?,
        jsonRequest: JSONObject,
        errorDomain: Class<out Exception>?,
        errorReason: Int?,
    )

    /**
     * Takes the nullable JSON response in place of a reason.
     */
    fun logCubeResultFromJsonResponse(
        apiUrl: String,
        httpResponseCode: Int?,
        jsonRequest: JSONObject,
        errorDomain: Class<out Exception>?,
        jsonResponse: JSONObject?,
    )
}
