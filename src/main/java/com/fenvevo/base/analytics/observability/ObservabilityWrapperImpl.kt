/*
 * Sets up the observability library only when a remote flag allows it, passing the injected
 * modifiers and a list of exporters. The exporters are built at init time. They are a console
 * exporter, a Crashlytics exporter, a started Pythia exporter, and an OpenTelemetry span exporter
 * that is added only when the remote flag is on and an SDK was provided.
 */
package com.fenvevo.base.analytics.observability

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.analytics.model.AppConfiguration
import com.fenvevo.observabilitylib.ObservabilityFactory
import com.fenvevo.observabilitylib.core.exporter.Exporter
import com.fenvevo.observabilitylib.core.exporter.tools.ConsoleExporter
import com.fenvevo.observabilitylib.core.modifier.Modifier
import com.fenvevo.observabilitylib.instrumentation.span.OtelSpanExporter
import com.fenvevo.observabilitylib.monitoring.pythia.PythiaExporter
import com.fenvevo.observablib.crashreporting.exception.CrashlyticsExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.JvmSuppressWildcards

@Singleton
class ObservabilityWrapperImpl @Inject constructor(
    private val remoteConfig: RemoteConfig,
    private val appConfiguration: AppConfiguration,
    private val openTelemetrySdk: OpenTelemetrySdk?,
    private val context: Context,
    private val modifiers: @JvmSuppressWildcards Set<Modifier>,
) : ObservabilityWrapper {

    /**
     * Builds new exporter instances on each call. A disabled OpenTelemetry slot is a null entry
     * that filterNotNull removes, so the list holds three or four exporters.
     */
    private fun observabilityLibExporters(): List<Exporter> = listOf(
        ConsoleExporter(),
        CrashlyticsExporter(
            firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        ),
        PythiaExporter.createAndStart(
            context = context,
            isDebugEnabled = appConfiguration.isInternalBuild()
        ),
        if (remoteConfig.boolForIdentifier("open_telemetry_enabled") && openTelemetrySdk != null) {
            OtelSpanExporter(
                tracer = openTelemetrySdk.getTracer(
                    "merchant-app", "1.0.0"
                )
            )
        } else {
            null
        }
    ).filterNotNull()

    override fun init() {
        // When this flag is off, init does nothing and no exporter, including Pythia, is created.
        if (remoteConfig.boolForIdentifier("observabilitykit_enabled")) {
            ObservabilityFactory.setUp(
                modifiers = modifiers.toList(),
                exporters = observabilityLibExporters(),
                isDebugEnabled = appConfiguration.isInternalBuild()
            )
        }
    }

}
