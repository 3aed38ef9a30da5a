/*
 * Records the login and signup funnel. Each log method builds a HashMap of string or boolean
 * parameters and sends it twice, first as an INFO LogEvent and then as a LogMetric of the same
 * name. The name is signup_flow or login_flow from isSignup, preauth_flow for the migration
 * methods, or login_refactor, and auth_type is sso or in_app from isSSOEnabled. Several methods
 * also forward start, step and finish markers to the injected LoginTracer, and logStartedFlow and
 * logLoginClicked are built from other methods of this class. The class is a singleton but keeps
 * no state of its own between calls.
 */
package com.fenvevo.merchant.reader.identitylib.observability

import com.fenvevo.observabilitylib.ObservabilityProvider
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.event.LogLevel
import com.fenvevo.observabilitylib.tracking.metric.LogMetric

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LoginFlowObservabilityTracker @Inject constructor(
    private val observabilityProvider: ObservabilityProvider,
    private val loginTracer: LoginTracer,
): LoginFlowTracker {

    /**
     * view holds the flow kind here, not a screen name. Example: isSignup=false, isSSOEnabled=true
     * logs login_flow with action=present, view=login, auth_type=sso.
     */
    override fun logPresentedFlow(isSignup: Boolean, isSSOEnabled: Boolean) {
        val eventType = if (isSignup) "signup_flow" else "login_flow"
        val action = if (isSignup) "signup" else "login"
        val authType = if (isSSOEnabled) "sso" else "in_app"
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("present")
        params["view"] = LogParameterValue.StringLiteral(action)
        params["auth_type"] = LogParameterValue.StringLiteral(authType)
        val event = LogEvent(eventType, params, LogLevel.INFO)
        val metric = LogMetric(eventType, params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    /**
     * Logged as a plain in-app login click: login_flow with action=login_clicked and
     * auth_type=in_app.
     */
    override fun logLoginClicked() {
        logButtonClicked(isSignup = false, isSSOEnabled = false)
    }

    override fun logFlowResult(isSignup: Boolean, isSSOEnabled: Boolean, error: Throwable?, isAutoLogin: Boolean) {
        // The tracer is told first, with the original throwable, before the flow event is built.
        loginTracer.authenticationFlowFinished(
            isSignup = isSignup,
            isSSOEnabled = isSSOEnabled,
            error = error,
            isAutoLogin = isAutoLogin
        )
        val eventType = if (isSignup) "signup_flow" else "login_flow"
        val authType = if (isSSOEnabled) "sso" else "in_app"
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("auth_finished")
        params["auth_type"] = LogParameterValue.StringLiteral(authType)
        // The value is message.toString(), so a throwable without a message is sent as the text
        // null; the event level stays INFO even when an error is present.
        error?.let {
            params["error"] = LogParameterValue.StringLiteral(it.message.toString())
        }
        val event = LogEvent(eventType, params, LogLevel.INFO)
        val metric = LogMetric(eventType, params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logButtonClicked(isSignup: Boolean, isSSOEnabled: Boolean) {
        val eventType = if (isSignup) "signup_flow" else "login_flow"
        val authType = if (isSSOEnabled) "sso" else "in_app"
        // The action also depends on isSignup: signup_clicked or login_clicked.
        val action = if (isSignup) "signup_clicked" else "login_clicked"
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral(action)
        params["auth_type"] = LogParameterValue.StringLiteral(authType)
        val event = LogEvent(eventType, params, LogLevel.INFO)
        val metric = LogMetric(eventType, params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logMainScreenPresentation(
        isSignup: Boolean,
        isSSOEnabled: Boolean,
        isAutoLogin: Boolean
    ) {
        val eventType = if (isSignup) "signup_flow" else "login_flow"
        val authType = if (isSSOEnabled) "sso" else "in_app"
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("present")
        params["view"] = LogParameterValue.StringLiteral("main")
        params["auth_type"] = LogParameterValue.StringLiteral(authType)
        // auto_login is added only for login, so signup events carry three keys and login events
        // four.
        if (!isSignup) {
            params["auto_login"] = LogParameterValue.BooleanLiteral(isAutoLogin)
        }
        val event = LogEvent(eventType, params, LogLevel.INFO)
        val metric = LogMetric(eventType, params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logCompleteProfilePresentation(
        isSignup: Boolean,
        isSSOEnabled: Boolean
    ) {
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("present")
        params["view"] = LogParameterValue.StringLiteral("complete_profile")
        // Unlike the other methods, the auth type is computed inline, but it uses the same
        // sso/in_app rule.
        params["auth_type"] = LogParameterValue.StringLiteral(if (isSSOEnabled) "sso" else "in_app")
        val eventType = if (isSignup) "signup_flow" else "login_flow"
        val event = LogEvent(eventType, params, LogLevel.INFO)
        val metric = LogMetric(eventType, params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun appAuthLoginStarted() {
        // The app-auth login is reported to the tracer as the CUBE step; appAuthLoginFinished
        // closes that same step with ERROR or SUCCESS.
        loginTracer.authenticationStepStarted(AuthStep.CUBE)
    }

    override fun appAuthLoginFinished(isError: Boolean) {
        loginTracer.authenticationStepFinished(
            AuthStep.CUBE,
            if (isError) AuthResult.ERROR else AuthResult.SUCCESS
        )
    }

    override fun autoLoginStarted() {
        // Only the tracer is told; nothing goes to the event or metric loggers.
        loginTracer.authenticationStarted(AuthType.AUTO_LOGIN)
    }

    override fun logStartedFlow(isSignup: Boolean, isSSOEnabled: Boolean) {
        // Order: tracer start, then a click event only for signup or SSO, then the presentation
        // event. Example: isSignup=false, isSSOEnabled=false skips the click and logs only
        // login_flow present with view=login. logLoginClicked logs that click case separately.
        loginTracer.authenticationFlowStarted(isSignup = isSignup, isSSOEnabled = isSSOEnabled)
        if (isSignup || isSSOEnabled) {
            logButtonClicked(isSignup, isSSOEnabled)
        }
        logPresentedFlow(isSignup, isSSOEnabled)
    }

    override fun logSSOLoginFlowCancel() {
        // The tracer run is closed with CANCELLED, and the cancel is logged under login_flow with
        // no auth_type.
        loginTracer.authenticationFinished(AuthResult.CANCELLED)
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("auth_canceled")
        val event = LogEvent("login_flow", params, LogLevel.INFO)
        val metric = LogMetric("login_flow", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logSSOSignupFlowCancel(errorCode: Int, errorDescription: String?) {
        // Same CANCELLED tracer result as the login cancel, but logged under signup_flow with
        // error details.
        loginTracer.authenticationFinished(AuthResult.CANCELLED)
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("auth_canceled")
        // errorCode is sent as text, and a null description becomes an empty string so the key is
        // always present.
        params["error_code"] = LogParameterValue.StringLiteral(errorCode.toString())
        params["error_description"] = LogParameterValue.StringLiteral(errorDescription ?: "")
        val event = LogEvent("signup_flow", params, LogLevel.INFO)
        val metric = LogMetric("signup_flow", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    // ========================== Migrations =============================

    override fun logMigrationStarted() {
        // The migration methods share the preauth_flow name and differ only in their action and
        // view parameters.
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("start")
        val event = LogEvent("preauth_flow", params, LogLevel.INFO)
        val metric = LogMetric("preauth_flow", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logMigrationPreAuthPagePresented() {
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("present")
        params["view"] = LogParameterValue.StringLiteral("preauth")
        val event = LogEvent("preauth_flow", params, LogLevel.INFO)
        val metric = LogMetric("preauth_flow", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logMigrationMainScreenPresented() {
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral("present")
        params["view"] = LogParameterValue.StringLiteral("main")
        val event = LogEvent("preauth_flow", params, LogLevel.INFO)
        val metric = LogMetric("preauth_flow", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    /**
     * action is passed through from the caller as given, while auth_type is always sso.
     */
    override fun logSignUpProcess(action: String) {
        val params = HashMap<String, LogParameterValue>()
        params["action"] = LogParameterValue.StringLiteral(action)
        params["auth_type"] = LogParameterValue.StringLiteral("sso")
        val event = LogEvent("signup_flow", params, LogLevel.INFO)
        val metric = LogMetric("signup_flow", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logMigrationResult(
        isSucceeded: Boolean,
        failedStep: String?,
        errorReason: String?
    ) {
        // success is always set; failed_step and error_reason are set only on failure, with null
        // inputs sent as empty strings. Example: isSucceeded=false, failedStep=null,
        // errorReason=timeout gives success=false, failed_step empty, error_reason=timeout, plus
        // action=present and view=main.
        val params = HashMap<String, LogParameterValue>()
        if (isSucceeded) {
            params["success"] = LogParameterValue.BooleanLiteral(true)
        } else {
            params["success"] = LogParameterValue.BooleanLiteral(false)
            params["failed_step"] = LogParameterValue.StringLiteral(failedStep ?: "")
            params["error_reason"] = LogParameterValue.StringLiteral(errorReason ?: "")
        }
        params["action"] = LogParameterValue.StringLiteral("present")
        params["view"] = LogParameterValue.StringLiteral("main")
        val event = LogEvent("preauth_flow", params, LogLevel.INFO)
        val metric = LogMetric("preauth_flow", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logRefactoredLogin(isSSOLoginActivity: Boolean) {
        val params = HashMap<String, LogParameterValue>()
        // The flag is sent unchanged under is_refactored_login, and the only other parameter-free
        // part is the fixed login_refactor name.
        params["is_refactored_login"] = LogParameterValue.BooleanLiteral(isSSOLoginActivity)
        val event = LogEvent("login_refactor", params, LogLevel.INFO)
        val metric = LogMetric("login_refactor", params)
        observabilityProvider.eventLogger.logEventSupport(event)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }
}
