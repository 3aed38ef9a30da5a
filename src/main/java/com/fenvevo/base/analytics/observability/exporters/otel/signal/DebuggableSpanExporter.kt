/*
 * Decorator around a SpanExporter: Kotlin delegation forwards flush and shutdown unchanged, and
 * only export is wrapped so that it logs.
 */
package com.fenvevo.base.analytics.observability.exporters.otel.signal

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import logging.Logger

/**
 * Hands spans on to [delegate] and logs what was exported and whether it went through.
 */
class DebuggableSpanExporter(private val delegate: SpanExporter) : SpanExporter by delegate {

    override fun export(spans: Collection<SpanData>): CompletableResultCode =
        delegate.export(spans).let { result ->
            result.whenComplete {
                Logger.debug("OpenTelemetry export of ${spans.map { it.name }}: ${if (result.isSuccess) "done" else "failed"}")
            }
        }
}
