/*
 * Turns a Retrofit response into an ApiResponse. A successful response with a body becomes
 * Success, one without a body becomes an error naming the given class, and a failed one becomes an
 * Error carrying the "message" field of its JSON error body.
 */
package com.fenvevo.base.network.helper

import com.fenvevo.base.network.model.ApiResponse

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

fun <T> Response<*>.getErrorFromResponse(): ApiResponse.Error<T> {
    return errorBody()?.let {
        try {
            // string() reads and closes the body, so the error body can be consumed only once.
            val errorJsonString = it.string()
            val messageJson = JSONObject(errorJsonString)
            val message = messageJson.getString("message")
            ApiResponse.Error(message)
        } catch (e: JSONException) {
            ApiResponse.Error("Parsing server error response failed")
        }
    } ?: ApiResponse.Error("Server returned invalid error response.")
}

fun <T> Response<*>.getResponseFromBody(errorMessageClass: String): ApiResponse<T> {
    return if (isSuccessful) {
        body()?.let {
            @Suppress("UNCHECKED_CAST")
            val responseBody = it as T
            return ApiResponse.Success(responseBody)
        } ?: ApiResponse.Error("Server returned a malformed $errorMessageClass response")
    } else {
        getErrorFromResponse()
    }
}
