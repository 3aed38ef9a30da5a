/*
 * Implements a tree of loggers in which each instance has a tag, may override enabled and
 * strategy, and otherwise defers to its parent. Every priority method goes through prepareLog,
 * which then passes the entry to the resolved strategy. Child logs come from the injected factory
 * with this instance as parent, so changes on a parent reach children that set nothing themselves.
 */
package com.torlatro.sdk.commons.util

import com.torlatro.sdk.commons.util.Log.Priority.ASSERT
import com.torlatro.sdk.commons.util.Log.Priority.DEBUG
import com.torlatro.sdk.commons.util.Log.Priority.ERROR
import com.torlatro.sdk.commons.util.Log.Priority.INFO
import com.torlatro.sdk.commons.util.Log.Priority.VERBOSE
import com.torlatro.sdk.commons.util.Log.Priority.WARN

class LogImpl(private val tag: String, private val parentLog: Log? = null, private val factory: (String, Log) -> Log) : Log {
    /**
     * Null means unset; a root log with nothing set resolves to disabled.
     */
    private var _enabled: Boolean? = null

    private var _strategy: Log.Strategy? = null

    private fun prepareLog(priority: Log.Priority, message: String?, throwable: Throwable?) {
        // A call is dropped unless logging is enabled and there is a message or a throwable.
        if (enabled && (throwable != null || message != null)) {
            // A throwable with a null message is sent with an empty string as the message.
            strategy.log(priority, tag, message ?: "", throwable)
        }
    }

    override fun d(m: String?, t: Throwable?) {
        prepareLog(DEBUG, m, t)
    }

    override fun e(m: String?, t: Throwable?) {
        prepareLog(ERROR, m, t)
    }

    /**
     * For tag "net" and subTag "http", the child's tag is "net:http".
     */
    override fun get(subTag: String): Log = factory("$tag:$subTag", this)

    // Falls back to the parent's setting when not set on this log
    override var enabled: Boolean
        get() = _enabled ?: (parentLog?.enabled) == true
        set(value) {
            _enabled = value
        }

    // Falls back to the parent's strategy, then to the default one
    override var strategy: Log.Strategy
        get() = _strategy ?: parentLog?.strategy ?: DEFAULT_LOG_STRATEGY
        set(value) {
            _strategy = value
        }

    override fun i(m: String?, t: Throwable?) {
        prepareLog(INFO, m, t)
    }

    override fun v(m: String?, t: Throwable?) {
        prepareLog(VERBOSE, m, t)
    }

    override fun w(m: String?, t: Throwable?) {
        prepareLog(WARN, m, t)
    }

    override fun wtf(m: String?, t: Throwable?) {
        prepareLog(ASSERT, m, t)
    }
}
