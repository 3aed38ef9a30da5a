package com.fenvevo.observabilitylib.tracking.metric

import com.fenvevo.observabilitylib.core.LogParameterValue

/** Stand-in for the observability library: one count of a named metric, with its labels. */
data class LogMetric(
    val name: String,
    val parameters: Map<String, LogParameterValue>,
)
