/*
 * Creates plain threads and Handler threads that share one uncaught-exception handler, set on each
 * thread as it is made.
 */
package com.torlatro.sdk.commons.thread

import android.os.HandlerThread
import android.os.Looper

/**
 * Makes the SDK's threads. An uncaught exception on any of them goes through one chained handler,
 * and then to the process's default handler.
 */
object MonitoredThreads {
    internal val uncaughtExceptionHandler = ChainedUncaughtExceptionHandler {
        // The lambda supplies the next handler: the process default when one is set, or else the
        // thread's group, which is where Java sends the exception anyway.
        Thread.getDefaultUncaughtExceptionHandler() ?: Thread.UncaughtExceptionHandler { thread, throwable -> thread.threadGroup?.uncaughtException(thread, throwable) }
    }

    fun thread(name: String, block: () -> Unit): Thread = Thread(block, name).monitored()

    fun handlerThread(name: String): HandlerThread = HandlerThread(name).monitored()

    fun handlerThread(name: String, looperReady: (Looper) -> Unit): HandlerThread =
        HandlerThreadWithCallback(name, looperReady).monitored()

    private fun <T : Thread> T.monitored(): T = apply { uncaughtExceptionHandler = this@MonitoredThreads.uncaughtExceptionHandler }
}
