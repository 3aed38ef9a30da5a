/*
 * Forwards each log call to every logger, in registration order.
 */
package com.zalsavel.android.auth.log

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands every line to each of its loggers.
 */
class AggregateLogger(vararg loggers: Logger) : Logger {

    /**
     * Copy-on-write lets add run during logging; a call that is already iterating sees the earlier
     * list.
     */
    private val loggers = CopyOnWriteArrayList(loggers)

    fun add(logger: Logger) {
        loggers.add(logger)
    }

    override fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        loggers.forEach { it.log(priority, tag, message, throwable) }
    }
}
