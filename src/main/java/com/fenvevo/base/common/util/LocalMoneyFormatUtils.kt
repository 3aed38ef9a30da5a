/*
 * Currency helpers built on java.util.Currency and NumberFormat.
 */
package com.fenvevo.base.common.util

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

object LocalMoneyFormatUtils {
    /** Throws IllegalArgumentException for an unknown currency code. */
    fun getDecimalPlaces(currencyCode: String): Int = Currency.getInstance(currencyCode).defaultFractionDigits

    /** [amount] in [currencyCode] as the device's locale writes money, e.g. "€12.50". */
    fun formatAmount(amount: BigDecimal, currencyCode: String): String =
        NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(currencyCode) }.format(amount)
}
