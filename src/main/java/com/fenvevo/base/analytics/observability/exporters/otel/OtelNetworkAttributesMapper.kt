/*
 * Builds OpenTelemetry Attributes from the observability modifiers; it takes no arguments.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import io.opentelemetry.api.common.Attributes

interface OtelNetworkAttributesMapper {
    fun fromModifiersToAttributes(): Attributes
}
