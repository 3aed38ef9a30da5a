/*
 * A logging interface for login outcomes, token checks and exceptions; implementations decide
 * where the events go.
 */
package com.fenvevo.merchant.reader.identitylib.observability

/**
 * The login's events, metrics and exceptions sent to the identity observability source.
 */
interface IdentityObservabilityLogger {
    fun logLoginResult(isSuccessful: Boolean)

    /**
     * The step is free text, and the country and the error may both be null.
     */
    fun logLoginMobileSteps(isAutoLogin: Boolean, step: String, country: String?, isSuccess: Boolean, isNewAuthLogin: Boolean, error: Throwable?)

    fun logAccessTokenCheck(isSuccessful: Boolean)

    fun logException(name: String, throwable: Throwable)

    fun logFailedAuth(errorDomain: Throwable?)
}
