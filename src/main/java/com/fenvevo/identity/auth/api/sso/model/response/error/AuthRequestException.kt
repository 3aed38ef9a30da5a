/*
 * Defines the closed set of failures an authorization request can report: fixed-message singletons
 * for caller-activity, activity-result and migration-hint problems, plus one case wrapping a login
 * flow error.
 */
package com.fenvevo.identity.auth.api.sso.model.response.error

sealed class AuthRequestException private constructor(open override val message: String?) : Exception(message) {

    object CallerActivityIsNotInitialized :
        AuthRequestException(message = "Initialize the caller activity to request authorization")

    object CallerActivityIsNotActive : AuthRequestException(message = "Caller activity is not active")

    object AuthRequestActivityResultIsCancelled : AuthRequestException(message = "Auth activity result is cancelled")

    object AuthRequestActivityResultDataIsNull : AuthRequestException(message = "Auth activity result data is null")

    object FailedToGetMigrationHint : AuthRequestException(message = "Failed to get migration hint")

    /**
     * Holds its detail in loginFlowError, and its message stays null; only code in this module can
     * create it.
     */
    data class AuthRequestError internal constructor(val loginFlowError: LoginFlowError) : AuthRequestException(message = null)
}
