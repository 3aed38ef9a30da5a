/*
 * An application interceptor that logs method, URL and status code once the response arrives.
 */
package com.fenvevo.base.network

import logging.Logger
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Logs each request and the status of its response (testing builds).
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The log line comes after proceed, so a request that throws is not logged and its
        // exception passes through.
        val response = chain.proceed(request)
        Logger.debug("${request.method} ${request.url} -> ${response.code}")
        return response
    }

    companion object {
        @JvmStatic
        fun addToBuilder(builder: OkHttpClient.Builder) {
            // As an application interceptor it runs once per call and sees the final response
            // after any redirects.
            builder.addInterceptor(LoggingInterceptor())
        }
    }
}
