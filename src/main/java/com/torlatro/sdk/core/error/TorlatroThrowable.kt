package com.torlatro.sdk.core.error

/**
 * A Throwable that can carry a feature identifier alongside its message; both default to null.
 */
internal class TorlatroThrowable(
    val featureId: String? = null,
    message: String? = null,
) : Throwable(message)
