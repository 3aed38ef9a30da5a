/*
 * Checks which parameters the observability wrapper adds to each kind of record. The wrapper is
 * built from a stub remote config, an app configuration and three modifiers, and init prepares the
 * providers. The test then sends one event, metric, exception and span through the provider named
 * test. It compares the lines logged under Observability/test with the parameters each modifier
 * should add.
 */
package com.fenvevo.base.analytics.observability

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.analyticskit.model.RemoteFeatureConfiguration
import com.fenvevo.base.analytics.model.AppConfiguration
import com.fenvevo.base.analytics.observability.modifiers.AppExceptionModifier
import com.fenvevo.base.analytics.observability.modifiers.AppMetricModifier
import com.fenvevo.base.analytics.observability.modifiers.RemoteConfigModifier
import com.fenvevo.base.common.config.AppConfigProvider
import com.fenvevo.base.common.config.BuildConfiguration
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.observabilitylib.ObservabilityFactory
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.fenvevo.observabilitylib.tracking.metric.LogMetric
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ObservabilityWrapperImplTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Only observabilitykit_enabled is on; every other flag is off, strings are empty or null, and
     * the last fetch time 1234 shows up as firebase.remote_config_last_fetch_time.
     */
    private val remoteConfig = object : RemoteConfig {
        override fun boolForIdentifier(identifier: String) = identifier == "observabilitykit_enabled"
        override fun stringForIdentifier(identifier: String): String? = null
        override fun cachedStringForIdentifier(identifier: String) = ""
        override fun remoteFeatureConfigurationForIdentifier(identifier: String): RemoteFeatureConfiguration? = null
        override fun lastSuccessfulFetchTimeMillis() = 1234L
    }

    @Test
    fun eachKindOfRecordGetsTheParametersOfItsModifiers() {
        // FirebaseApp.initializeApp throws when the default app already exists, so it runs only
        // when there is none.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("local").setApiKey("local").build(),
            )
        }
        val internalBuild = AppConfigProvider(BuildConfiguration("com.altavo", true, false, "production", false, false))
        val deviceInformation = DeviceInformation.create(context, "device-1")
        // Each modifier reaches only some kinds of record: the expected lines show the fetch time
        // on events, exceptions and spans, and the app's version, id and service name only on
        // metrics.
        val modifiers = setOf(
            AppExceptionModifier(),
            RemoteConfigModifier(remoteConfig),
            AppMetricModifier { deviceInformation },
        )
        ObservabilityWrapperImpl(remoteConfig, AppConfiguration(internalBuild), null, context, modifiers).init()

        val provider = ObservabilityFactory.getProvider("test")
        provider.eventLogger.logEventSupport(LogEvent("opened", emptyMap()))
        provider.metricLogger.logMetricSupport(LogMetric("calls", emptyMap()))
        provider.exceptionLogger.logExceptionSupport(LogException("failed", IllegalStateException("x")))
        // The span is started and ended before the log is read.
        provider.tracer.createSpan("login").apply { start(); end() }

        val logged = ShadowLog.getLogsForTag("Observability/test").map {
            // Durations written as a number followed by ms are removed, and text from the first ":
            // " on is cut, so timings and anything after that separator do not affect the
            // comparison.
            it.msg.replace(Regex(" \\d+ ms"), "").substringBefore(": ")
        }
        assertEquals(
            listOf(
                "event opened {firebase.remote_config_last_fetch_time=1234}",
                "metric calls {sumup.app.version=1.0, sumup.app.id=com.altavo, service.name=merchant-app}",
                "exception failed {is_exception=true, firebase.remote_config_last_fetch_time=1234}",
                "span login {firebase.remote_config_last_fetch_time=1234}",
            ),
            logged,
        )
    }
}
