/*
 * Defines the interceptor pipeline every request passes through, each step returning a
 * String-bodied response.
 */
package com.zalsavel.android.net

/**
 * Observes, rewrites or answers a request; [Chain.proceed] hands it to the next interceptor and,
 * after the last one, to the server.
 */
interface Interceptor {

    fun intercept(chain: Chain): Response<String>

    interface Chain {
        val request: Request
        fun proceed(request: Request): Response<String>
    }
}
