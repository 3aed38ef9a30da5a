/*
 * Turns nullable strings into log parameter values, as an extension for Kotlin and a plain
 * function for Java.
 */
@file:JvmName("ObservabilityValues")

package com.fenvevo.base.analytics.observability

import com.fenvevo.observabilitylib.core.LogParameterValue

/**
 * A string parameter, or an empty one when there is no value.
 */
fun String?.observabilityStringValueOrEmpty(): LogParameterValue =
    this?.let { LogParameterValue.StringLiteral(it) } ?: LogParameterValue.Empty

/**
 * Renamed because both functions would otherwise compile to the same static JVM signature.
 */
@JvmName("observabilityStringValueOf")
fun observabilityStringValueOrEmpty(value: String?): LogParameterValue = value.observabilityStringValueOrEmpty()
