/*
 * Reports the outcome of a token refresh to the provider's metric and event loggers, and passes
 * unexpected throwables to its exception logger. Both logTokenRefreshResult overloads build one
 * success/error_type map and send it as a metric. They then send it again as an event of the same
 * name, enriched with error details, at ERROR level when an error was given and INFO otherwise.
 * The overloads differ in how the error is described: one takes a Throwable and adds its class and
 * cause, the other maps a TokenRefreshError to a fixed label and adds its message as reason.
 */
package com.fenvevo.merchant.reader.identitylib.observability

import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.observabilitylib.ObservabilityProvider
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.event.LogLevel
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.fenvevo.observabilitylib.tracking.metric.LogMetric

import javax.inject.Inject

@Suppress("TooManyFunctions", "detekt", "detekt:all")
internal class AppAuthObservabilityLoggingContract @Inject constructor(
    private val observabilityProvider: ObservabilityProvider,
) : AuthObservabilityLogger {

    fun logTokenRefreshResult(isSuccess: Boolean, errorDomain: Throwable?) {
        // error_type is Empty on success so the key is always present; on failure this overload
        // uses the fixed label invalid_token, independent of errorDomain.
        val metricParameters = mapOf(
            "success" to LogParameterValue.BooleanLiteral(isSuccess),
            "error_type" to if (isSuccess) LogParameterValue.Empty else LogParameterValue.StringLiteral("invalid_token"),
        )

        val metric = LogMetric(
            name = "mobile_identity_token_refresh",
            parameters = metricParameters,
        )
        observabilityProvider.metricLogger.logMetricSupport(metric)

        // isSuccess and errorDomain are independent inputs, so a failure reported without a
        // throwable gets no error fields and is logged at INFO.
        val errorParameters = if (errorDomain != null) {
            createErrorParameters(errorDomain)
        } else {
            null
        }

        // Map plus map keeps success and error_type and appends error_domain and error_reason; the
        // key sets are disjoint, so nothing is overwritten.
        val event = LogEvent(
            name = "mobile_identity_token_refresh",
            parameters = metricParameters + (errorParameters ?: emptyMap()),
            level = if (errorDomain == null) {
                LogLevel.INFO
            } else {
                LogLevel.ERROR
            },
        )
        observabilityProvider.eventLogger.logEventSupport(event)
    }

    fun logTokenRefreshResult(isSuccess: Boolean, tokenError: TokenRefreshError?) {
        // Exhaustive when: null becomes n/a and each TokenRefreshError gets its own label.
        // Example: Network with isSuccess=false gives error_type=network, while with
        // isSuccess=true error_type stays Empty.
        val error = when (tokenError) {
            null -> "n/a"
            TokenRefreshError.Network -> "network"
            TokenRefreshError.InvalidToken -> "invalid_token"
            TokenRefreshError.Other -> "other"
        }

        val metricParameters = mapOf(
            "success" to LogParameterValue.BooleanLiteral(isSuccess),
            "error_type" to if (isSuccess) LogParameterValue.Empty else LogParameterValue.StringLiteral(error),
        )

        val metric = LogMetric(
            name = "mobile_identity_token_refresh",
            parameters = metricParameters,
        )
        observabilityProvider.metricLogger.logMetricSupport(metric)

        // reason is added even when tokenError is null, so this event always carries three keys.
        val eventParameters = mapOf("reason" to tokenError?.message.observabilityStringValueOrEmpty())

        val event = LogEvent(
            name = "mobile_identity_token_refresh",
            parameters = metricParameters + eventParameters,
            level = if (tokenError == null) {
                LogLevel.INFO
            } else {
                LogLevel.ERROR
            },
        )
        observabilityProvider.eventLogger.logEventSupport(event)
    }

    /**
     * error_domain is the class's toString, such as "class java.io.IOException"; error_reason is
     * the cause's toString, not the throwable's own message.
     */
    private fun createErrorParameters(error: Throwable?) = mapOf(
        "error_domain"
                to error?.javaClass?.toString().observabilityStringValueOrEmpty(),
        "error_reason"
                to error?.cause?.toString().observabilityStringValueOrEmpty(),
    )

    /**
     * Goes straight to the exception logger under the caller's name; no metric or event is sent.
     */
    fun logUnexpectedError(name: String, throwable: Throwable) {
        val logEvent = LogException(
            name = name,
            exception = throwable,
        )
        observabilityProvider.exceptionLogger.logExceptionSupport(logEvent)
    }
}
