/*
 * Formats, parses and null-checks BigDecimal amounts with the default-locale NumberFormat, with
 * grouping turned off for output.
 */
package com.fenvevo.base.common.util

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat

fun BigDecimal.formatAmountDecimal(decimalPlaces: Int? = null): String =
    NumberFormat.getInstance()
        .also {
            // Without an explicit count, the value's own scale decides, so 1.50 prints two
            // decimals. Setting min and max to the same number fixes the digit count, rounding or
            // padding with zeros.
            val fractionDigits = decimalPlaces ?: this.countFractionalDigits()
            it.isGroupingUsed = false
            it.minimumFractionDigits = fractionDigits
            it.maximumFractionDigits = fractionDigits
        }
        .format(this)

/**
 * Any exception thrown while looking up the currency's decimal places or while formatting is
 * turned into null.
 */
fun BigDecimal.formatAmountDecimal(currencyCode: String): String? {
    return runCatching {
        formatAmountDecimal(
            LocalMoneyFormatUtils.getDecimalPlaces(currencyCode)
        )
    }.getOrNull()
}

/**
 * A negative scale gives 0 digits; for example 1E+3 has scale -3.
 */
fun BigDecimal.countFractionalDigits() = scale().let { if (it <= 0) 0 else it }

fun BigDecimal?.isNullOrZero(): Boolean {
    // compareTo ignores scale, so 0.00 counts as zero too.
    return this == null || this.compareTo(BigDecimal.ZERO) == 0
}

fun BigDecimal?.orZero(): BigDecimal {
    return this ?: BigDecimal.ZERO
}

/**
 * Yields null when parsing fails or the result is not a BigDecimal.
 */
fun String.parseBigDecimal(): BigDecimal? {
    return runCatching {
        (NumberFormat.getInstance() as DecimalFormat)
            .also { it.isParseBigDecimal = true }
            .parse(this) as BigDecimal
    }.getOrNull()
}
