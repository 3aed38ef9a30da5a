package com.torlatro.sdk.core.auth

/**
 * The logged in state of the current merchant.
 */
sealed class LoggedInState {
    /**
     * Used until it is known whether a merchant is logged in.
     */
    object Initializing : LoggedInState()
    object LoggedOut : LoggedInState()
    object LoggedIn : LoggedInState()
}
