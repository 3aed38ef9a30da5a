package com.torlatro.sdk.core

import O6.J_2
import O6.K_2
import O6.M_2
import O6.T0_2
import O6.b0_2
import O6.y0_2

import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

object TorlatroScope : Loggable {

    @JvmSynthetic
    internal var monitor: Monitor? = null

    override val logTag get() = super.logTag

    // Forwards uncaught coroutine exceptions to the monitor, if one is set
    val exceptionHandler = CoroutineExceptionHandler { context: CoroutineContext, exception: Throwable ->
        debug("Monitor is -> $monitor")
        debug("Passing throwable -> $exception")
        // With no monitor set, the exception is only logged.
        monitor?.handleException(context, exception)
    }

    /**
     * Shared scope named "torlatro". Uncaught failures in it reach exceptionHandler.
     */
    val sdk = M_2.a(
        (T0_2.b() + K_2("torlatro") + exceptionHandler)
    )

    /**
     * Each call builds a new scope with a fresh job unless one is passed in. The exception handler
     * is always attached.
     */
    @JvmSynthetic
    fun scope(
        name: String,
        job: y0_2 = T0_2.b(),
        dispatcher: J_2 = b0_2.b()
    ) =
        M_2.a(job + dispatcher + K_2(name) + exceptionHandler)
}
