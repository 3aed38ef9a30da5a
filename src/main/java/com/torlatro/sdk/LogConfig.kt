/*
 * Two settable fields, copied onto a Log when apply runs. Changes made afterwards reach the Log
 * only through another apply.
 */
package com.torlatro.sdk

import com.torlatro.sdk.commons.util.DEFAULT_LOG_STRATEGY
import com.torlatro.sdk.commons.util.Log

/**
 * Logging part of the [Configuration]; [apply] sets it on the SDK's root log.
 */
class LogConfig {
    var enabled: Boolean = false
    var strategy: Log.Strategy = DEFAULT_LOG_STRATEGY

    internal fun apply(log: Log = Log.root) {
        log.enabled = enabled
        log.strategy = strategy
    }
}
