/*
 * Converts the raw value held by JsonPrimitive into a target number type. Number types are
 * converted with Kotlin's own rules, which truncate fractions and keep only the low bits on
 * narrowing. Anything else, such as a String or Boolean, is parsed from its `toString()` and
 * throws NumberFormatException when that text is not a valid number of the target type.
 */
@file:JvmName("JsonPrimitiveKt")

package com.zalsavel.android.serialization

import java.math.BigDecimal

/**
 * Double and Float go through their text form, so 0.1 becomes exactly 0.1 and not the long binary
 * expansion; Short falls to the text branch.
 */
internal fun Any.asBigDecimal(): BigDecimal {
    return when (this) {
        is BigDecimal -> this
        is Double -> BigDecimal(toString())
        is Float -> BigDecimal(toString())
        is Long -> BigDecimal.valueOf(this)
        is Int -> BigDecimal.valueOf(this.toLong())
        else -> BigDecimal(toString())
    }
}

internal fun Any.asDouble(): Double {
    return when (this) {
        is Double -> this
        is Float -> this.toDouble()
        is Long -> this.toDouble()
        is Int -> this.toDouble()
        is Short -> this.toDouble()
        is BigDecimal -> this.toDouble()
        else -> toString().toDouble()
    }
}

internal fun Any.asFloat(): Float {
    return when (this) {
        is Float -> this
        is Long -> this.toFloat()
        is Int -> this.toFloat()
        is Double -> this.toFloat()
        is Short -> this.toFloat()
        is BigDecimal -> this.toFloat()
        else -> toString().toFloat()
    }
}

/**
 * Fractions are cut toward zero, for example 2.9 gives 2, while the text "2.5" reaches
 * `toString().toInt()` and throws.
 */
internal fun Any.asInt(): Int {
    return when (this) {
        is Int -> this
        is Long -> this.toInt()
        is Float -> this.toInt()
        is Double -> this.toInt()
        is Short -> this.toInt()
        is BigDecimal -> this.toInt()
        else -> toString().toInt()
    }
}

/**
 * Double or Float NaN converts to 0, and fractions are truncated, for example -3.7 gives -3.
 */
internal fun Any.asLong(): Long {
    return when (this) {
        is Long -> this
        is Int -> this.toLong()
        is Float -> this.toLong()
        is Double -> this.toLong()
        is Short -> this.toLong()
        is BigDecimal -> this.toLong()
        else -> toString().toLong()
    }
}

/**
 * Double and Float pass through Int first, so 70000.0 becomes 70000 and then keeps its low 16
 * bits, giving 4464.
 */
internal fun Any.asShort(): Short {
    return when (this) {
        is Short -> this
        is Double -> this.toInt().toShort()
        is Float -> this.toInt().toShort()
        is Long -> this.toShort()
        is Int -> this.toShort()
        is BigDecimal -> this.toShort()
        else -> toString().toShort()
    }
}
