/*
 * Gives any type tagged logging. debug, log and warn write to Log under logTag at debug, info and
 * warn level. loggable(tag) builds a standalone tagger from a fixed string.
 */
package com.torlatro.sdk.core.log

import com.torlatro.sdk.commons.util.Log

/**
 * Something that logs under its own tag, by default its class name.
 */
interface Loggable {
    val logTag: String
        get() = javaClass.simpleName
}

fun loggable(tag: String): Loggable = object : Loggable {
    override val logTag: String = tag
}

@JvmName("stringLoggable")
fun String.loggable(): Loggable = loggable(this)

fun Loggable.debug(message: String) = Log[logTag].d(message)

fun Loggable.log(message: String) = Log[logTag].i(message)

fun Loggable.warn(message: String, throwable: Throwable? = null) = Log[logTag].w(message, throwable)
