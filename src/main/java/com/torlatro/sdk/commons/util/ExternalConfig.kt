/*
 * Lets outside code supply boolean flags, each asked for by key with a default.
 */
package com.torlatro.sdk.commons.util

/**
 * Flags handed in from outside the SDK.
 */
interface ExternalConfig {
    fun getBoolean(key: String, default: Boolean): Boolean
}
