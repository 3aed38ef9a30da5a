/*
 * A tracing interface with start and finish calls for a whole authentication, for the login flow
 * and for each AuthStep; results are given as AuthResult.
 */
package com.fenvevo.merchant.reader.identitylib.observability

/**
 * Traces an authentication: the whole flow, and its SSO and Cube steps.
 */
interface LoginTracer {
    fun authenticationFinished(authResult: AuthResult)

    fun authenticationFlowFinished(isSignup: Boolean, isSSOEnabled: Boolean, error: Throwable?, isAutoLogin: Boolean)

    fun authenticationFlowStarted(isSignup: Boolean, isSSOEnabled: Boolean)

    fun authenticationStarted(authType: AuthType)

    fun authenticationStepFinished(authStep: AuthStep, authResult: AuthResult)

    fun authenticationStepStarted(authStep: AuthStep)
}
