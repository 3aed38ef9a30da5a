/*
 * Holds the trace header name and the UUID encoding. The UUID's text form is Base64 encoded,
 * URL-safe and without line breaks, falling back to the plain text if encoding throws
 * AssertionError.
 */
@file:JvmName("TraceInterceptorKt")

package com.torlatro.sdk.feature.qrc.network

import android.util.Base64
import java.util.UUID

internal const val TRANCE_ID = "x-trace-id"

internal fun UUID.toEncoded(): String {
    val string = toString()
    return try {
        Base64.encodeToString(string.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (throwable: AssertionError) {
        null
    } ?: string
}
