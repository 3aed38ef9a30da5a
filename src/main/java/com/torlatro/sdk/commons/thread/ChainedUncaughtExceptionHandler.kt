package com.torlatro.sdk.commons.thread

import com.torlatro.sdk.extensions.zReversed

/**
 * Dispatches uncaught exceptions to the chained handlers, latest first,
 * and then to the default handler.
 */
internal class ChainedUncaughtExceptionHandler(
    private val defaultHandler: () -> Thread.UncaughtExceptionHandler
) : Thread.UncaughtExceptionHandler {
    private val handlers = mutableListOf<Thread.UncaughtExceptionHandler>()

    fun chain(handler: Thread.UncaughtExceptionHandler) {
        synchronized(this) {
            // Duplicates are ignored, so each handler is notified once per exception.
            if (!handlers.contains(handler))
                handlers.add(handler)
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        handlers
            .zReversed()//notify from the latest handler to the first
            .filter { it !== this }//skip self
            .forEach { it.uncaughtException(thread, throwable) }

        // The default handler is looked up on every exception and always runs last.
        defaultHandler().uncaughtException(thread, throwable)
    }
}
