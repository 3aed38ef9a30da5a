/*
 * Implements LoginFlowTracker with every method left empty, so screen presentations, clicks, flow
 * starts and results, SSO cancels, sign-up actions, auto-login and migration events are accepted
 * and discarded.
 */
package com.fenvevo.merchant.reader.identitylib.stub

import com.fenvevo.merchant.reader.identitylib.observability.LoginFlowTracker
import javax.inject.Inject

class StubLoginFlowTracker @Inject constructor() : LoginFlowTracker {
    override fun logLoginClicked() {}
    override fun logMainScreenPresentation(
        isSignup: Boolean,
        isSSOEnabled: Boolean,
        isAutoLogin: Boolean
    ) {}

    override fun logCompleteProfilePresentation(
        isSignup: Boolean,
        isSSOEnabled: Boolean
    ) {}


    override fun logButtonClicked(isSignup: Boolean, isSSOEnabled: Boolean) { }

    override fun logPresentedFlow(isSignup: Boolean, isSSOEnabled: Boolean) {}
    override fun logStartedFlow(isSignup: Boolean, isSSOEnabled: Boolean) {}
    /**
     * The error and auto-login flag are ignored, so no success or failure is derived from them.
     */
    override fun logFlowResult(
        isSignup: Boolean,
        isSSOEnabled: Boolean,
        error: Throwable?,
        isAutoLogin: Boolean
    ) {}

    override fun appAuthLoginStarted() {}
    override fun appAuthLoginFinished(isError: Boolean) {}
    /**
     * The SSO error code and description are dropped unread.
     */
    override fun logSSOSignupFlowCancel(errorCode: Int, errorDescription: String?) {}
    override fun logSSOLoginFlowCancel() {}

    override fun logSignUpProcess(action: String) {}

    override fun autoLoginStarted() {
    }

    override fun logRefactoredLogin(isSSOLoginActivity: Boolean) {
    }

    override fun logMigrationStarted() {
    }

    /**
     * The migration outcome, failed step and reason are not stored; nothing is returned and
     * nothing can fail.
     */
    override fun logMigrationResult(
        isSucceeded: Boolean,
        failedStep: String?,
        errorReason: String?
    ) {
    }

    override fun logMigrationPreAuthPagePresented() {
    }

    override fun logMigrationMainScreenPresented() {
    }
}
