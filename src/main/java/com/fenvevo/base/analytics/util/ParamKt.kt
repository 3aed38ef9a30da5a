/*
 * Typed shorthands for putting values into a Bundle, one param call per key. inputParam stores a
 * string under the fixed "input" key.
 */
@file:JvmName("ParamKt")

package com.fenvevo.base.analytics.util

import android.os.Bundle

/**
 * As with any Bundle put, reusing a name replaces the earlier value, even one of another type.
 */
fun Bundle.param(name: String, value: String) = putString(name, value)

fun Bundle.param(name: String, value: Boolean) = putBoolean(name, value)

fun Bundle.param(name: String, value: IntArray) = putIntArray(name, value)

fun Bundle.param(name: String, value: Int) = putInt(name, value)

fun Bundle.param(name: String, value: Double) = putDouble(name, value)

fun Bundle.inputParam(value: String) = param(PARAM_NAME_INPUT, value)

private const val PARAM_NAME_INPUT = "input"
