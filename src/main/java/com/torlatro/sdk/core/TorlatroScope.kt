/*
 * Provides the SDK's shared coroutine scope and a factory for named scopes. Both use one exception
 * handler, which logs each uncaught failure and passes it to the monitor if one is set. The
 * monitor is read each time an exception arrives, so a monitor set after the scopes are created
 * still receives failures.
 */
package com.torlatro.sdk.core

import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

object TorlatroScope : Loggable {

    @JvmSynthetic
    internal var monitor: Monitor? = null

    override val logTag get() = super.logTag

    // Forwards uncaught coroutine exceptions to the monitor, if one is set
    val exceptionHandler = CoroutineExceptionHandler { context: CoroutineContext, exception: Throwable ->
        debug("Monitor is -> $monitor")
        debug("Passing throwable -> $exception")
        // When no monitor is set, the failure is only logged.
        monitor?.handleException(context, exception)
    }

    /**
     * Shared scope named "torlatro". Uncaught failures in it reach exceptionHandler.
     */
    val sdk = CoroutineScope(
        (SupervisorJob() + CoroutineName("torlatro") + exceptionHandler)
    )

    /**
     * By default the scope gets a new SupervisorJob and Dispatchers.IO; sdk sets no dispatcher, so
     * its coroutines run on Dispatchers.Default.
     */
    @JvmSynthetic
    fun scope(
        name: String,
        job: Job = SupervisorJob(),
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) =
        CoroutineScope(job + dispatcher + CoroutineName(name) + exceptionHandler)
}
