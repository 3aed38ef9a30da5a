package com.fenvevo.observabilitylib.core

/**
 * Stand-in for the observability library (not in this repository, served by no registry): a typed
 * value of an event, metric, exception or trace parameter. [rawValue] is its text form.
 */
sealed class LogParameterValue {

    abstract val rawValue: String

    data class StringLiteral(val value: String) : LogParameterValue() {
        override val rawValue: String get() = value
    }

    data class BooleanLiteral(val value: Boolean) : LogParameterValue() {
        override val rawValue: String get() = value.toString()
    }

    /** Whole numbers; kept as a long so that they reach OpenTelemetry attributes unchanged. */
    data class IntLiteral(val value: Long) : LogParameterValue() {
        constructor(value: Int) : this(value.toLong())

        override val rawValue: String get() = value.toString()
    }

    data class LongLiteral(val value: Long) : LogParameterValue() {
        override val rawValue: String get() = value.toString()
    }

    /** Decimal numbers; kept as a double so that they reach OpenTelemetry attributes unchanged. */
    data class FloatLiteral(val value: Double) : LogParameterValue() {
        constructor(value: Float) : this(value.toDouble())

        override val rawValue: String get() = value.toString()
    }

    data class DoubleLiteral(val value: Double) : LogParameterValue() {
        override val rawValue: String get() = value.toString()
    }

    /** A parameter that is sent without a value. */
    object Empty : LogParameterValue() {
        override val rawValue: String get() = ""
    }
}
