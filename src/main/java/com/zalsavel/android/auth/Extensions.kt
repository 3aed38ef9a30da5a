package com.zalsavel.android.auth

import android.os.Handler
import android.os.HandlerThread
import android.util.Base64

import com.zalsavel.android.auth.exceptions.HttpException
import com.zalsavel.android.net.Response

import java.nio.charset.Charset

/**
 * A byte array to base-64 string converter.
 */
fun ByteArray.toBase64(): String =
    Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

/**
 * A string to base-64 string converter.
 */
fun String.toBase64(charset: Charset = Charsets.UTF_8): String =
    this.toByteArray(charset).toBase64()

/**
 * A base-64 string to string converter.
 */
fun String.fromBase64(charset: Charset = Charsets.UTF_8): String =
    String(Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), charset)

/**
 * A helper extension that returns a [Handler] on the looper just after starting
 * the [HandlerThread].
 */
fun HandlerThread.handler(): Handler {
    // Must run before looper is read; starting the same thread twice throws
    // IllegalThreadStateException.
    start()
    return Handler(looper)
}

/**
 * An extension that helps to convert the failure response body and
 * status code into an [HttpException] instance
 */
internal fun Response<*>.toException() =
    HttpException(code, errorBody)
