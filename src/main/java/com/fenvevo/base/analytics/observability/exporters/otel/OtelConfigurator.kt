/*
 * Supplies the OpenTelemetry SDK to tracing code; every caller must handle a null result.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import io.opentelemetry.sdk.OpenTelemetrySdk

interface OtelConfigurator {
    /** Null when OpenTelemetry is switched off. */
    fun getOtelSDK(): OpenTelemetrySdk?
}
