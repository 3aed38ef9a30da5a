/*
 * Watches for handshake failures only; every other exception and every response passes through
 * untouched.
 */
package com.fenvevo.base.network

import javax.net.ssl.SSLHandshakeException
import logging.Logger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs a failed TLS handshake with the host it failed on, then lets the failure through.
 */
class SSLHandShakeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        try {
            chain.proceed(chain.request())
        } catch (e: SSLHandshakeException) {
            Logger.e("TLS handshake with ${chain.request().url.host} failed: ${e.message}")
            // Rethrown unchanged, so the call still fails for its caller.
            throw e
        }
}
