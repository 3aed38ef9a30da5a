/*
 * Merchant states, where only LoggedIn carries optional user and organization ids.
 */
package com.torlatro.sdk.core.auth

/**
 * The current merchant
 */
sealed class Merchant {
    object Initializing : Merchant()
    object LoggedOut : Merchant()
    data class LoggedIn(val userId: String?, val organizationId: String?) : Merchant()
}
