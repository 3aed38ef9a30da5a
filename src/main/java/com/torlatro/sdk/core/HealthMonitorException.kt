/*
 * Exception that carries a tag along with its message and optional cause.
 */
package com.torlatro.sdk.core

class HealthMonitorException @JvmOverloads constructor(val tag: String, message: String?, cause: Throwable? = null) : Exception(message, cause)
