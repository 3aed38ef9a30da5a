/*
 * Gives implementers one-call logging at the four android.util.Log levels through their own logger
 * and tag. withStackTrace creates its Throwable inside itself, so the appended trace starts at
 * withStackTrace, followed by its caller.
 */
package com.zalsavel.android.auth.log

import android.util.Log

/**
 * A class that logs under its own [logTag].
 */
interface Loggable {
    val logger: Logger
    val logTag: String

    fun debug(message: String, throwable: Throwable? = null) = logger.log(Log.DEBUG, logTag, message, throwable)
    fun info(message: String, throwable: Throwable? = null) = logger.log(Log.INFO, logTag, message, throwable)
    fun warn(message: String, throwable: Throwable? = null) = logger.log(Log.WARN, logTag, message, throwable)
    fun error(message: String, throwable: Throwable? = null) = logger.log(Log.ERROR, logTag, message, throwable)
}

/**
 * Appends the caller's stack trace to [message].
 */
fun withStackTrace(message: String): String = "$message\n${Log.getStackTraceString(Throwable())}"
