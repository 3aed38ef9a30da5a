/*
 * A tracking interface for the login and signup screens. Most calls take isSignup and
 * isSSOEnabled, so each event states which flow and which kind of login it belongs to.
 */
package com.fenvevo.merchant.reader.identitylib.observability

/**
 * The steps a merchant takes through the login and signup screens.
 */
@Suppress("TooManyFunctions")
interface LoginFlowTracker {
    fun logPresentedFlow(isSignup: Boolean, isSSOEnabled: Boolean)

    fun logLoginClicked()

    fun logFlowResult(isSignup: Boolean, isSSOEnabled: Boolean, error: Throwable?, isAutoLogin: Boolean)

    fun logButtonClicked(isSignup: Boolean, isSSOEnabled: Boolean)

    fun logMainScreenPresentation(isSignup: Boolean, isSSOEnabled: Boolean, isAutoLogin: Boolean)

    fun logCompleteProfilePresentation(isSignup: Boolean, isSSOEnabled: Boolean)

    fun appAuthLoginStarted()

    fun appAuthLoginFinished(isError: Boolean)

    fun autoLoginStarted()

    fun logStartedFlow(isSignup: Boolean, isSSOEnabled: Boolean)

    fun logSSOLoginFlowCancel()

    /**
     * The cancel event carries an integer code and an optional description.
     */
    fun logSSOSignupFlowCancel(errorCode: Int, errorDescription: String?)

    fun logMigrationStarted()

    fun logMigrationPreAuthPagePresented()

    fun logMigrationMainScreenPresented()

    fun logSignUpProcess(action: String)

    /**
     * failedStep and errorReason are nullable, so a call may pass null for both.
     */
    fun logMigrationResult(isSucceeded: Boolean, failedStep: String?, errorReason: String?)

    fun logRefactoredLogin(isSSOLoginActivity: Boolean)
}
