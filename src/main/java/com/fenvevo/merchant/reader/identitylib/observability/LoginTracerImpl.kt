package com.fenvevo.merchant.reader.identitylib.observability

import com.fenvevo.base.analytics.observability.exporters.otel.span.NetworkTracingSpanController
import com.fenvevo.observabilitylib.ObservabilityProvider
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.tracking.trace.Span
import javax.inject.Inject
import javax.inject.Singleton

/**
 * As a singleton, the span fields are shared by every caller: at most one main span and one span
 * per AuthStep are held at a time.
 */
@Singleton
class LoginTracerImpl @Inject constructor(
    private val observabilityProvider: ObservabilityProvider,
    private val networkTracingSpanController: NetworkTracingSpanController,
) : LoginTracer {

    /**
     * The main Authentication span, created with the tracer's default parent.
     */
    private var authSpan: Span? = null

    /**
     * Spans of the running Authentication steps: SSO / Cube.
     * These are children of the main auth span.
     */
    private val authStepSpans = mutableMapOf<AuthStep, Span>()

    /**
     * status_code is added before end(), while the span is still open, and the span is deactivated
     * only after it has ended.
     */
    private fun Span.endWithResult(authResult: AuthResult) {
        parameters += mapOf("status_code" to LogParameterValue.IntLiteral(authResult.statusCode))
        end()
        // Don't keep it in networkTracing context anymore
        networkTracingSpanController.deactivate(this)
    }

    /**
     * Ends the main Authentication span.
     * When [authResult] is [AuthResult.CANCELLED], all still running step spans are ended as well.
     */
    override fun authenticationFinished(authResult: AuthResult) {
        // Only CANCELLED closes step spans here. For SUCCESS and ERROR, steps must already be
        // closed through authenticationStepFinished, or they stay in the map.
        if (authResult == AuthResult.CANCELLED) {
            // Close any steps that are still open
            authStepSpans.entries.forEach { it.value.endWithResult(authResult) }
            // The map is cleared after the loop, because removing entries inside forEach would
            // throw ConcurrentModificationException.
            authStepSpans.clear()
        }
        // Resetting to null makes a second finish, or a finish without a start, do nothing.
        authSpan?.endWithResult(authResult)
        authSpan = null
    }

    /**
     * Complete the Processor Login Authentication flow: main Authentication span and, for login, the authentication step
     * (identified by [isSSOEnabled] and [isAutoLogin] flags).
     */
    override fun authenticationFlowFinished(
        isSignup: Boolean,
        isSSOEnabled: Boolean,
        error: Throwable?,
        isAutoLogin: Boolean
    ) {
        // Any non-null error counts as ERROR, so this path never reports CANCELLED.
        val authResult = if (error == null) AuthResult.SUCCESS else AuthResult.ERROR
        if (!isSignup) {
            // The step ends before the main span, so the child ends before its parent. For
            // auto-login the CUBE step is ended even when SSO is enabled.
            authenticationStepFinished(
                authStep = if (isSSOEnabled && !isAutoLogin) AuthStep.SSO else AuthStep.CUBE,
                authResult = authResult
            )
        }
        authenticationFinished(authResult = authResult)
    }

    /**
     * Authentication flow started flow for the Processor App.
     * It includes the flavour of authentication, based on the [isSSOEnabled] flag, and [isSignup] flag for checking whether it's signup or not.
     *
     * Note: For login, the matching step is started as well with [authenticationStepStarted].
     */
    override fun authenticationFlowStarted(
        isSignup: Boolean,
        isSSOEnabled: Boolean
    ) {
        val authType = if (isSignup) AuthType.SIGN_UP else AuthType.LOGIN
        // The main span is started first so that authSpan is set as the parent of the step span.
        authenticationStarted(authType = authType)
        if (!isSignup) {
            authenticationStepStarted(
                authStep = if (isSSOEnabled) AuthStep.SSO else AuthStep.CUBE
            )
        }
    }

    /**
     * When we start Main Authentication flow.
     * This is parent for all the auth steps.
     */
    override fun authenticationStarted(authType: AuthType) {
        // This replaces any span held from an earlier start, and only the latest span is ended by
        // authenticationFinished.
        authSpan = observabilityProvider.tracer.createSpan(
            "auth.${authType.typeName}"
        ).apply {
            start()
            networkTracingSpanController.activate(this)
        }
    }

    /**
     * When this step is done it will end only the current step.
     *
     * Can be invoked repetitively.
     */
    override fun authenticationStepFinished(
        authStep: AuthStep,
        authResult: AuthResult
    ) {
        // An unknown or already finished step does nothing, which is why repeated calls are
        // allowed.
        authStepSpans[authStep]?.endWithResult(authResult = authResult)
        authStepSpans.remove(authStep)
    }

    /**
     * When we start either [AuthStep.SSO] or [AuthStep.CUBE] step.
     * These are children of the [Span] created with [authenticationStarted]
     */
    override fun authenticationStepStarted(authStep: AuthStep) {
        // Starting the same step again replaces its map entry, so only the latest span is ended by
        // authenticationStepFinished.
        observabilityProvider.tracer.createSpan(
            authStep.stepName,
            authSpan
        ).apply {
            start()
            networkTracingSpanController.activate(this)
            authStepSpans[authStep] = this
        }
    }
}
