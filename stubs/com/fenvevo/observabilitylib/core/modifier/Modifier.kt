package com.fenvevo.observabilitylib.core.modifier

import com.fenvevo.observabilitylib.core.LogParameterValue

/**
 * Stand-in for the observability library: adds [parameters] to what is logged. Which records it
 * reaches depends on the kinds it implements: events, metrics, exceptions, traces.
 */
interface Modifier {
    val parameters: Map<String, LogParameterValue>
}

interface EventModifier : Modifier

interface MetricModifier : Modifier

interface ExceptionModifier : Modifier

interface TraceModifier : Modifier
