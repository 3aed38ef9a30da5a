/*
 * OkHttp interceptor that passes every request on unchanged. Once the response is back, it logs a
 * hardware_api_call event with the encoded path and status code, but only for requests whose URL
 * starts with the hardware URL.
 */
package com.fenvevo.merchant.reader.network

import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Reports each call to the hardware API (the screens and reader commands the backend drives) to
 * the reader's observability: its path and HTTP status.
 */
class ScreenAndReaderCommandsInterceptor(
    private val observabilityAdapter: ReaderObservabilityAdapterApi,
    private val hardwareUrl: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Proceeding first makes the status code available. If proceed throws, the exception
        // passes on and nothing is logged.
        val response = chain.proceed(request)
        // The empty check matters because every URL starts with an empty string, so without it
        // every call would be logged.
        if (hardwareUrl.isNotEmpty() && request.url.toString().startsWith(hardwareUrl)) {
            observabilityAdapter.logEvent(
                "hardware_api_call",
                mapOf("path" to request.url.encodedPath, "http_status_code" to response.code.toString()),
            )
        }
        return response
    }
}
