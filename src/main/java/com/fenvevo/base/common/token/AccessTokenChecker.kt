/*
 * The single check consulted before a token-guarded screen is built.
 */
package com.fenvevo.base.common.token

/**
 * Tells whether the merchant has a session that a screen may use.
 */
interface AccessTokenChecker {
    fun hasValidAccessToken(): Boolean
}
