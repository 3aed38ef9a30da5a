/*
 * Sends uncaught coroutine failures to one handler and lets any scope take part by adding the
 * SDK's exception handler to its context.
 */
package com.torlatro.sdk.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

/**
 * Receives the failures of the SDK's coroutines, see [TorlatroScope.monitor].
 */
fun interface Monitor {
    fun handleException(context: CoroutineContext, throwable: Throwable)
}

/**
 * This scope with the SDK's exception handler added, so its uncaught failures reach the monitor.
 */
val CoroutineScope.asMonitored: CoroutineScope
    get() = this + TorlatroScope.exceptionHandler
