/*
 * Reports whether a character is the locale's decimal, monetary decimal or grouping separator; in
 * Locale.US both '.' and ',' return true.
 */
package com.fenvevo.base.common.extensions

import java.text.DecimalFormatSymbols
import java.util.Locale

fun Char.isDecimalSeparator(
    locale: Locale = Locale.getDefault(),
) = setOf(
    DecimalFormatSymbols(locale).decimalSeparator,
    DecimalFormatSymbols(locale).monetaryDecimalSeparator,
    DecimalFormatSymbols(locale).groupingSeparator,
).contains(this)
