/*
 * OpenTelemetry configurator that never provides an SDK.
 */
package com.fenvevo.merchant.reader.tracking.stub

import com.fenvevo.base.analytics.observability.exporters.otel.OtelConfigurator
import io.opentelemetry.sdk.OpenTelemetrySdk
import javax.inject.Inject

/**
 * The SDK flavour runs no OpenTelemetry SDK.
 */
class OtelConfiguratorStub @Inject constructor() : OtelConfigurator {
    /**
     * Always returns null, so callers run without OpenTelemetry.
     */
    override fun getOtelSDK(): OpenTelemetrySdk? = null
}
