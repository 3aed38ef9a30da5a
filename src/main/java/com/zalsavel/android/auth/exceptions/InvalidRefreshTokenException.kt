package com.zalsavel.android.auth.exceptions

/**
 * The InvalidRefreshTokenException is thrown when a provided refresh token is no longer valid.
 */
internal class InvalidRefreshTokenException(message: String? = null) : RuntimeException(message)
