/*
 * A single sink for leveled, tagged log lines with an optional throwable.
 */
package com.zalsavel.android.auth.log

/**
 * Receives the log lines of the auth library; [priority] is one of the android.util.Log levels.
 */
interface Logger {
    fun log(priority: Int, tag: String, message: String, throwable: Throwable? = null)
}
