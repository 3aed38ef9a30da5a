/*
 * Records the outcome of JSON-RPC calls to the API host as both a metric and an event in the cube
 * observability provider. Callers pass either an already known error code or a raw JSON response,
 * from which the code is parsed before the shared logging path runs. Calls to other hosts are
 * ignored.
 */
package com.fenvevo.merchant.reader.monitoring.cube

import com.google.gson.Gson
import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.merchant.reader.di.dagger.qualifiers.LegacyJavaCompatGson
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginToggle
import com.fenvevo.merchant.reader.serverdriven.model.Error
import com.fenvevo.observabilitylib.ObservabilityProvider
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.event.LogLevel
import com.fenvevo.observabilitylib.tracking.metric.LogMetric
import java.net.HttpURLConnection
import javax.inject.Inject
import org.json.JSONObject

class JsonRpcLoggerImpl @Inject constructor(
    @CubeObservability
    private val observabilityProvider: ObservabilityProvider,
    private val identityAuthLoginToggle: IdentityAuthLoginToggle,
    @LegacyJavaCompatGson
    private val gson: Gson,
    private val environmentHandler: EnvironmentHandler
) : JsonRpcLogger {
    /**
     * Every value is turned into an observability parameter, with missing ones passed through
     * observabilityStringValueOrEmpty.
     */
    override fun logCubeResult(
        apiUrl: String,
        httpResponseCode: Int?,
        jsonRequest: JSONObject,
        errorDomain: Class<out Exception>?,
        errorReason: Int?
    ) {
        // URLs outside the configured API host produce no metric or event.
        if (!shouldLogCubeCallResult(apiUrl)) return

        // All three conditions must hold; for example a 200 status with errorReason 5 counts as a
        // failure.
        val success =
            httpResponseCode == HttpURLConnection.HTTP_OK && errorDomain == null && errorReason == null

        // The same map feeds both the metric and the event, so their fields always match.
        val params = mapOf<String, LogParameterValue>(
            "method" to jsonRequest.optString("method").observabilityStringValueOrEmpty(),
            "success" to LogParameterValue.BooleanLiteral(success),
            "http_status_code" to httpResponseCode?.toString().observabilityStringValueOrEmpty(),
            "error_domain" to errorDomain?.simpleName.observabilityStringValueOrEmpty(),
            "error_reason" to errorReason?.toString().observabilityStringValueOrEmpty(),
            "login_version" to LogParameterValue.StringLiteral(if (identityAuthLoginToggle.isEnabled()) "app_auth" else "cube")
        )

        observabilityProvider.metricLogger.logMetricSupport(
            LogMetric(
                "cube_call_result",
                params
            )
        )
        // Failed calls are logged at ERROR level and successful ones at INFO.
        observabilityProvider.eventLogger.logEventSupport(
            LogEvent(
                "cube_call_result",
                params,
                if (success) LogLevel.INFO else LogLevel.ERROR
            )
        )
    }

    /**
     * Host filtering happens here as well as in logCubeResult, so no parsing is done for ignored
     * URLs.
     */
    override fun logCubeResultFromJsonResponse(
        apiUrl: String,
        httpResponseCode: Int?,
        jsonRequest: JSONObject,
        errorDomain: Class<out Exception>?,
        jsonResponse: JSONObject?
    ) {
        if (!shouldLogCubeCallResult(apiUrl)) return
        var errorReason = null as Int?
        if (jsonResponse != null && jsonResponse.has("error")) {
            // Reads the error object through the legacy Gson; if parsing fails, errorReason stays
            // null and only the status code and domain mark the failure.
            errorReason =
                runCatching {
                    gson.fromJson(
                        jsonResponse.getJSONObject("error").toString(),
                        Error::class.java
                    ).code
                }.getOrNull()
        }

        logCubeResult(
            apiUrl,
            httpResponseCode,
            jsonRequest,
            errorDomain,
            errorReason
        )
    }

    private fun shouldLogCubeCallResult(url: String): Boolean {
        // This is a substring check, so any URL containing the API host string passes.
        return url.contains(environmentHandler.apiTriangleUrl)
    }
}
