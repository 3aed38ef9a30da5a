package com.fenvevo.observabilitylib.tracking.event

import com.fenvevo.observabilitylib.core.LogParameterValue

/** Stand-in for the observability library: how serious a logged event is. */
enum class LogLevel { INFO, ERROR }

/** Stand-in for the observability library: a named event with its parameters. */
data class LogEvent(
    val name: String,
    val parameters: Map<String, LogParameterValue>,
    val level: LogLevel = LogLevel.INFO,
)
