package com.fenvevo.observabilitylib.tracking.exception

import com.fenvevo.observabilitylib.core.LogParameterValue

/** Stand-in for the observability library: a handled exception to report, with its parameters. */
data class LogException(
    val name: String = "exception",
    val exception: Throwable,
    val parameters: Map<String, LogParameterValue> = emptyMap(),
)
