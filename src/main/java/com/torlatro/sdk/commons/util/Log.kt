/*
 * Defines a tree of tagged loggers: six priority methods, child loggers by sub-tag, and a strategy
 * that can be swapped and does the actual writing.
 */
package com.torlatro.sdk.commons.util

/**
 * A tagged logger. Children made with [get] inherit [enabled] and [strategy] until they set their
 * own; the SDK's root log is off until the configuration turns it on.
 */
interface Log {
    fun d(m: String?, t: Throwable? = null)
    fun e(m: String?, t: Throwable? = null)
    fun i(m: String?, t: Throwable? = null)
    fun v(m: String?, t: Throwable? = null)
    fun w(m: String?, t: Throwable? = null)
    fun wtf(m: String?, t: Throwable? = null)

    operator fun get(subTag: String): Log

    var enabled: Boolean
    var strategy: Strategy

    fun interface Strategy {
        fun log(priority: Priority, tag: String?, message: String?, throwable: Throwable?)
    }

    enum class Priority { VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT }

    companion object {
        /**
         * The parent of every log that [get] hands out.
         */
        val root: Log = newLog("Torlatro", null)

        /**
         * Passing newLog as the factory lets every log create its children the same way, each
         * linked to its parent.
         */
        private fun newLog(tag: String, parent: Log?): Log = LogImpl(tag, parent, ::newLog)

        /**
         * Log["X"] is the same as Log.root["X"], so every top-level log hangs under the root.
         */
        operator fun get(tag: String): Log = root[tag]
    }
}

val DEFAULT_LOG_STRATEGY: Log.Strategy = LogcatStrategy()
