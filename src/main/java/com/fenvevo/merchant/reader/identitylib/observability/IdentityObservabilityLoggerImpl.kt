/*
 * Sends login-related observability data through an injected ObservabilityProvider. Login results
 * go out as metrics, access-token checks as an INFO event plus a metric, exceptions to the
 * exception logger, and each mobile login step as both a metric and an event. Step logging builds
 * a fixed six-label map in createMobileLoginStepMetricLabels and sends it as a metric. It then
 * merges error_domain and error_reason into that map for the event, whose level is ERROR only when
 * a throwable was given. logFailedAuth is a shortcut into that step path with fixed auth-failure
 * values, and label keys and fixed strings live in the private companion object.
 */
package com.fenvevo.merchant.reader.identitylib.observability

import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.base.common.util.LocaleUtils
import com.fenvevo.observabilitylib.ObservabilityProvider
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.event.LogLevel
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.fenvevo.observabilitylib.tracking.metric.LogMetric

import java.util.Locale

import javax.inject.Inject

/**
 * How to use:
 *
 * ```
 *   @AndroidEntryPoint
 *   class MainActivity : BaseActivity() {
 *       @Inject lateinit var identityObservabilityLogger: IdentityObservabilityLogger
 *   }
 *
 *   // Use any method of provider's interface, such as:
 *   // Log metric labels (e.g, counters):
 *   identityObservabilityLogger.logLoginResult(successResults)
 *
 *   // Log errors (e.g, counters):
 *   identityObservabilityLogger.logException(name, throwable)
 * ```
 *
 */
@Suppress("TooManyFunctions")
class IdentityObservabilityLoggerImpl @Inject constructor(
    private val observabilityProvider: ObservabilityProvider,
    private val localeUtils: LocaleUtils,
) : IdentityObservabilityLogger {

    /**
     * Only a success label is sent, and only as a metric; no event is logged.
     */
    override fun logLoginResult(isSuccessful: Boolean) {
        val loginParameters = mapOf(
            Parameters.KEY_SUCCESS to LogParameterValue.BooleanLiteral(isSuccessful),
        )
        val metricEvent = LogMetric(
            name = EventName.LOGIN,
            parameters = loginParameters,
        )
        observabilityProvider.metricLogger.logMetricSupport(event = metricEvent)
    }

    override fun logLoginMobileSteps(
        isAutoLogin: Boolean,
        step: String,
        country: String?,
        isSuccess: Boolean,
        isNewAuthLogin: Boolean,
        error: Throwable?
    ) {
        // A null country is resolved here from localeUtils.currentLocale() before the labels are
        // built.
        val metricParameters = createMobileLoginStepMetricLabels(
            step = step,
            isSuccess = isSuccess,
            isAutoLogin = isAutoLogin,
            country = country ?: localeUtils.currentLocale().country,
            isNewAuthLogin = isNewAuthLogin,
        )

        val metric = LogMetric(
            name = "mobile_login_steps",
            parameters = metricParameters,
        )

        observabilityProvider.metricLogger.logMetricSupport(metric)

        // Error fields go only into the event; the metric above keeps exactly the six step labels.
        val errorParameters = if (error != null) {
            createErrorParameters(error = error)
        } else {
            null
        }

        val event = LogEvent(
            name = "mobile_login_steps",
            parameters = metricParameters + (errorParameters ?: emptyMap()),
            level = if (error == null) {
                LogLevel.INFO
            } else {
                LogLevel.ERROR
            }
        )
        observabilityProvider.eventLogger.logEventSupport(event)
    }

    override fun logAccessTokenCheck(isSuccessful: Boolean) {
        // One label map backs both the event and the metric, and the event is sent first.
        val labels = hashMapOf<String, LogParameterValue>(
            Parameters.KEY_SUCCESS to LogParameterValue.BooleanLiteral(isSuccessful)
        )

        val message = LogEvent(
            name = EventName.IDENTITY_ACCESS_TOKEN_VALIDITY_CHECK,
            parameters = labels,
            level = LogLevel.INFO
        )

        val metric = LogMetric(
            name = EventName.IDENTITY_ACCESS_TOKEN_VALIDITY_CHECK,
            parameters = labels
        )


        observabilityProvider.eventLogger.logEventSupport(message)
        observabilityProvider.metricLogger.logMetricSupport(metric)
    }

    override fun logException(name: String, throwable: Throwable) {
        val logEvent = LogException(
            name = name,
            exception = throwable
        )
        observabilityProvider.exceptionLogger.logExceptionSupport(logEvent)
    }

    /**
     * Fixed values: step auth, login version app_auth, not auto-login, unsuccessful. A null
     * errorDomain still produces a step log, but at INFO.
     */
    override fun logFailedAuth(errorDomain: Throwable?) {
        val errorDescription = errorDomain.toString()
        logLoginMobileSteps(
            isNewAuthLogin = true,
            step = OBSERVABILITY_FAILED_STEP_LABEL_AUTH,
            country = null,
            isAutoLogin = false,
            isSuccess = false,
            error = errorDomain,
        )
    }

    private fun createMobileLoginStepMetricLabels(
        step: String,
        isSuccess: Boolean,
        isAutoLogin: Boolean,
        country: String?,
        isNewAuthLogin: Boolean,
    ): Map<String, LogParameterValue> {
        // Example: isNewAuthLogin=true, step=auth, isAutoLogin=false, country=DE, isSuccess=false
        // gives login_version=app_auth, failed_step=auth, auto_login=false, country_code=DE,
        // success=false, logger=observabilitykit.
        val loginVersion = if (isNewAuthLogin) LOGIN_VERSION_NEW else LOGIN_VERSION_OLD
        return mapOf(
            Parameters.KEY_LOGIN_VERSION to LogParameterValue.StringLiteral(loginVersion),
            Parameters.KEY_FAILED_STEP to LogParameterValue.StringLiteral(step),
            Parameters.KEY_IS_AUTO_LOGIN to LogParameterValue.BooleanLiteral(isAutoLogin),
            Parameters.KEY_COUNTRY_CODE to LogParameterValue.StringLiteral(
                country ?: Locale.getDefault().country
            ),
            Parameters.KEY_SUCCESS to LogParameterValue.BooleanLiteral(isSuccess),
            Parameters.KEY_LOGGER to LogParameterValue.StringLiteral(OBSERVABILITY_LOGGER_NAME),
        )
    }

    /**
     * error_domain is the throwable's class toString and error_reason is its cause's toString.
     */
    private fun createErrorParameters(
        error: Throwable?
    ): Map<String, LogParameterValue> = mapOf(
        "error_domain"
                to error?.javaClass?.toString().observabilityStringValueOrEmpty(),
        "error_reason"
                to error?.cause?.toString().observabilityStringValueOrEmpty(),
    )

    /**
     * These strings are emitted as names and label values, so changing any of them changes what
     * the loggers receive.
     */
    private companion object {
        const val LOGIN_VERSION_NEW = "app_auth"
        const val LOGIN_VERSION_OLD = "cube"
        const val OBSERVABILITY_LOGGER_NAME = "observabilitykit"
        const val OBSERVABILITY_FAILED_STEP_LABEL_AUTH = "auth"

        object EventName {
            const val LOGIN = "mobile_login"
            /**
             * Used as both the event name and the metric name in logAccessTokenCheck.
             */
            const val IDENTITY_ACCESS_TOKEN_VALIDITY_CHECK = "ACCESSTOKEN: Check is valid when coming to foreground"
        }

        object Parameters {
            const val KEY_SUCCESS = "success"
            const val KEY_FAILED_STEP = "failed_step"

            const val KEY_LOGIN_VERSION = "login_version"
            const val KEY_IS_AUTO_LOGIN = "auto_login"
            const val KEY_COUNTRY_CODE = "country_code"
            const val KEY_LOGGER = "logger"
        }
    }
}
