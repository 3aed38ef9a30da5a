package com.fenvevo.observabilitylib.tracking.trace

import com.fenvevo.observabilitylib.core.LogParameterValue

/**
 * Stand-in for the observability library: a timed piece of work, child of [parent] when given.
 * Exporters hang their own spans on it ([thirdPartySpans]) when it starts; when it ends, they get it
 * with the trace modifiers' parameters and its own, its own winning.
 */
class Span internal constructor(
    val name: String,
    val parent: Span?,
    internal val source: String,
    private val listener: Listener,
) {
    internal interface Listener {
        fun started(span: Span)

        fun ended(span: Span)
    }

    var parameters: Map<String, LogParameterValue> = emptyMap()

    val thirdPartySpans: MutableList<Any> = mutableListOf()

    var startMillis: Long = 0
        private set

    var durationMillis: Long = 0
        private set

    fun start() {
        startMillis = System.currentTimeMillis()
        listener.started(this)
    }

    fun end() {
        durationMillis = System.currentTimeMillis() - startMillis
        listener.ended(this)
    }
}

/** Stand-in for the observability library: makes the spans of one source. */
class Tracer internal constructor(
    private val source: String,
    private val listener: Span.Listener,
) {
    fun createSpan(name: String, parent: Span? = null): Span = Span(name, parent, source, listener)
}
