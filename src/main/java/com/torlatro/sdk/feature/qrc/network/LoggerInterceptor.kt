/*
 * Debug-logs each HTTP exchange through the given Log: first the request line and body, then the
 * call to chain.proceed, then the response code and body. The response itself is returned
 * unchanged. An Exception thrown while building a log message is caught and logged with that
 * exception, so it does not stop the call. A failure from chain.proceed is logged and then
 * rethrown. Unknown encodings, duplex, one-shot, gzip and bodiless messages are summarised instead
 * of being printed.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.util.Log

import java.nio.charset.StandardCharsets

import okio.Buffer

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http.promisesBody

internal class LoggerInterceptor(private val logger: Log) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // This is a local extension so it can read the request headers. A one-shot body can be
        // written only once, so copying it here would leave nothing to send; a duplex body is
        // skipped too.
        fun RequestBody.body(): String = when {
            request.headers.hasUnknownBodyEncoding() -> "Omitted (Unknown Encoding)"
            isDuplex() -> "Omitted (Duplex)"
            isOneShot() -> "Omitted (One-Shot)"
            else -> Buffer().also(::writeTo).readString(StandardCharsets.UTF_8)
        }

        try {
            val body = request.body
            val message = when {
                null == body -> "Empty"
                else -> body.body()
            }

            logger.d("App -> Backend ${request.method} ${request.url} Body: $message")
        } catch (e: Exception) {
            logger.d("App -> Backend ${request.method} ${request.url}", e)
        }

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            logger.d("App <- Backend ${request.method} ${request.url}", e)
            throw e
        }

        try {
            val body = response.body
            val headers = response.headers
            val message = when {
                null == body -> "Empty"
                !response.promisesBody() -> "Omitted (Promise)"
                // Don't log encoded bodies.
                response.headers.hasUnknownBodyEncoding() -> "Omitted (Unknown Encoding)"
                else -> {
                    val contentLength = body.contentLength()

                    val source = body.source()
                    source.request(Long.MAX_VALUE) // Buffer the entire body.
                    // The else branch below reads from a clone, so this buffer stays intact and
                    // the caller still receives the full body.
                    val buffer = source.buffer

                    when {
                        "gzip".equals(headers["Content-Encoding"], true) -> "Gzip (Length ${buffer.size} bytes)"

                        // Only a declared length of 0 lands here. An unknown length of -1 falls
                        // through, and the buffered text is printed.
                        contentLength == 0L -> "Omitted (Unknown)"

                        else -> buffer.clone().readString(StandardCharsets.UTF_8)
                    }
                }
            }

            logger.d("App <- Backend ${request.method} ${request.url} ${response.code} Body: $message")
        } catch (e: Exception) {
            logger.d("App <- Backend ${request.method} ${request.url} ${response.code}", e)
        }

        return response
    }

    /**
     * A missing, identity or gzip encoding counts as known, compared case-insensitively. For
     * example, br or deflate returns true, and the body is omitted.
     */
    private fun Headers.hasUnknownBodyEncoding(): Boolean {
        val contentEncoding = this["Content-Encoding"] ?: return false // Assume identity.
        return !contentEncoding.equals("identity", ignoreCase = true)
            && !contentEncoding.equals("gzip", ignoreCase = true)
    }
}
