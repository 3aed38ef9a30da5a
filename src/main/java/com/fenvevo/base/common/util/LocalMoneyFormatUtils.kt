package com.fenvevo.base.common.util

import java.util.Currency

object LocalMoneyFormatUtils {
    /** Throws IllegalArgumentException for an unknown currency code. */
    fun getDecimalPlaces(currencyCode: String): Int = Currency.getInstance(currencyCode).defaultFractionDigits
}
