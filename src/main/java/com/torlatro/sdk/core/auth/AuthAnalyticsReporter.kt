/*
 * Reports the start and the success of login and of verify, each as a product event.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

interface AuthAnalyticsReporter {
    fun reportAuthStarted()
    fun reportAuthSuccess()
    fun reportVerifyStarted()
    fun reportVerifySuccess()
}

/**
 * Reports the login and verify steps as product events.
 */
internal class AuthAnalyticsReporterImpl(private val analytics: Analytics) : AuthAnalyticsReporter {
    /**
     * Every event shares the service "Authentication", the scope "Background" and an empty
     * payload; only the feature and the action vary.
     */
    private fun report(feature: String, action: String) =
        analytics.dispatch(Gdp.Event("Authentication", feature, "Background", action, JSONObject()))

    override fun reportAuthStarted() = report("Login", "Started")
    override fun reportAuthSuccess() = report("Login", "Succeeded")
    override fun reportVerifyStarted() = report("Verify", "Started")
    override fun reportVerifySuccess() = report("Verify", "Succeeded")
}
