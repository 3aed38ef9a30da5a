/*
 * Lists the session states that auth-state listeners receive.
 */
package com.zalsavel.android.auth

enum class AuthState {
    INITIALIZING,
    LOGGED_OUT,
    LOGGING_IN,
    LOGGED_IN,
    LOGGING_OUT
}
