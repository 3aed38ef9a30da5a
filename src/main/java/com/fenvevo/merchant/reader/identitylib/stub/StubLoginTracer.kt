/*
 * Implements LoginTracer without creating spans: every call returns without creating, starting or
 * ending anything, so calls may arrive in any order or repeat.
 */
package com.fenvevo.merchant.reader.identitylib.stub

import com.fenvevo.merchant.reader.identitylib.observability.AuthResult
import com.fenvevo.merchant.reader.identitylib.observability.AuthStep
import com.fenvevo.merchant.reader.identitylib.observability.AuthType
import com.fenvevo.merchant.reader.identitylib.observability.LoginTracer
import javax.inject.Inject

class StubLoginTracer @Inject constructor() : LoginTracer {
    override fun authenticationFinished(authResult: AuthResult) {}
    /**
     * No SUCCESS or ERROR result is derived from error, and no step or main span is ended.
     */
    override fun authenticationFlowFinished(
        isSignup: Boolean,
        isSSOEnabled: Boolean,
        error: Throwable?,
        isAutoLogin: Boolean
    ) {
    }

    override fun authenticationFlowStarted(isSignup: Boolean, isSSOEnabled: Boolean) {

    }

    override fun authenticationStarted(authType: AuthType) {}
    override fun authenticationStepFinished(
        authStep: AuthStep,
        authResult: AuthResult
    ) {}

    override fun authenticationStepStarted(authStep: AuthStep) {}
}
