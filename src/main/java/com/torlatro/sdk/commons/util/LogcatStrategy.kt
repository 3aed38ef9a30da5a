/*
 * Writes log entries to Android logcat, using the android.util.Log call of the matching level,
 * with ASSERT sent to wtf.
 */
package com.torlatro.sdk.commons.util

import com.torlatro.sdk.commons.util.Log.Priority.ASSERT
import com.torlatro.sdk.commons.util.Log.Priority.DEBUG
import com.torlatro.sdk.commons.util.Log.Priority.ERROR
import com.torlatro.sdk.commons.util.Log.Priority.INFO
import com.torlatro.sdk.commons.util.Log.Priority.VERBOSE
import com.torlatro.sdk.commons.util.Log.Priority.WARN

class LogcatStrategy : Log.Strategy {
    /**
     * The tag, message and throwable are passed through unchanged; when called from LogImpl, the
     * message is never null.
     */
    override fun log(priority: Log.Priority, tag: String?, message: String?, throwable: Throwable?) {
        when (priority) {
            VERBOSE -> android.util.Log.v(tag, message, throwable)
            DEBUG -> android.util.Log.d(tag, message, throwable)
            INFO -> android.util.Log.i(tag, message, throwable)
            WARN -> android.util.Log.w(tag, message, throwable)
            ERROR -> android.util.Log.e(tag, message, throwable)
            ASSERT -> android.util.Log.wtf(tag, message, throwable)
        }
    }
}
