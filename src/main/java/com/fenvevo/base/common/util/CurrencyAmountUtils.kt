/*
 * Converts between whole cents and double amounts, for example 150 cents to 1.5, rounding back to
 * the nearest cent.
 */
package com.fenvevo.base.common.util

import kotlin.math.roundToInt
import kotlin.math.roundToLong

fun Long.convertCentsToDoubleAmount() =
    this.toDouble() / 100

fun Double.convertToCents() =
    (this * 100).roundToLong()

fun Double.formatToTwoDecimals(): Double {
    return (this * 100.0).roundToInt() / 100.0
}
