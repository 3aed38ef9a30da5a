/*
 * Maps supported currencies to the string resources that name their major and minor units in
 * singular and plural form. Each currency points to a pair: first the major-unit map, then the
 * minor-unit map, each keyed by plural category "one" or "other". Several currencies share maps,
 * such as SEK, DKK and NOK sharing the krona and ore strings.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.annotation.SuppressLint
import com.torlatro.sdk.feature.cardreader.payment.R
import java.util.Currency
import kotlin.LazyThreadSafetyMode

internal object CurrencyUtils {
    /**
     * Lazy, so the map is built on first read, after the object has initialized the form maps
     * below; a plain initializer would run first in declaration order and capture null for them.
     * NONE skips synchronization. A currency not listed here gives null from get.
     */
    val CURRENCY_FORMS: Map<Currency, Pair<Map<String, Int>, Map<String, Int>>> by lazy(LazyThreadSafetyMode.NONE) {
        mapOf(
            // United States
            Pair(Currency.getInstance("USD"), Pair(DOLLAR_FORMS, CENTS_FORMS)),
            // Great Britain
            Pair(Currency.getInstance("GBP"), Pair(POUND_FORMS, PENCE_FORMS)),
            // Sweden
            Pair(Currency.getInstance("SEK"), Pair(KRONA_FORMS, ORE_FORMS)),
            // Europe
            Pair(Currency.getInstance("EUR"), Pair(EURO_FORMS, CENTS_FORMS)),
            // Denmark
            Pair(Currency.getInstance("DKK"), Pair(KRONA_FORMS, ORE_FORMS)),
            // Norway
            Pair(Currency.getInstance("NOK"), Pair(KRONA_FORMS, ORE_FORMS)),
            // Mexico
            Pair(Currency.getInstance("MXN"), Pair(PESO_FORMS, CENTAVO_FORMS)),
            // Brazil
            Pair(Currency.getInstance("BRL"), Pair(REAL_FORMS, CENTAVO_FORMS))
        )
    }

    /**
     * Only "one" and "other" keys exist, so a lookup with any other plural category, such as
     * "few", returns null. Example: for EUR, the second item of the pair is this map, and "one"
     * yields the cents_one string.
     */
    @SuppressLint("InlinedApi")
    private val CENTS_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_cents_other),
        Pair("one", R.string.speech_payment_total_amount_cents_one)
    )

    /**
     * Used by GBP only.
     */
    @SuppressLint("InlinedApi")
    private val PENCE_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_pences_other),
        Pair("one", R.string.speech_payment_total_amount_pences_one)
    )

    @SuppressLint("InlinedApi")
    private val ORE_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_ores_other),
        Pair("one", R.string.speech_payment_total_amount_ores_one)
    )

    /**
     * Shared by MXN and BRL.
     */
    @SuppressLint("InlinedApi")
    private val CENTAVO_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_centavos_other),
        Pair("one", R.string.speech_payment_total_amount_centavos_one)
    )

    @SuppressLint("InlinedApi")
    private val DOLLAR_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_dollars_other),
        Pair("one", R.string.speech_payment_total_amount_dollars_one)
    )

    @SuppressLint("InlinedApi")
    private val POUND_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_pounds_other),
        Pair("one", R.string.speech_payment_total_amount_pounds_one)
    )

    @SuppressLint("InlinedApi")
    private val EURO_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_euros_other),
        Pair("one", R.string.speech_payment_total_amount_euros_one)
    )

    @SuppressLint("InlinedApi")
    private val KRONA_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_kronas_other),
        Pair("one", R.string.speech_payment_total_amount_kronas_one)
    )

    @SuppressLint("InlinedApi")
    private val PESO_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_pesos_other),
        Pair("one", R.string.speech_payment_total_amount_pesos_one)
    )

    @SuppressLint("InlinedApi")
    private val REAL_FORMS = mapOf(
        Pair("other", R.string.speech_payment_total_amount_reals_other),
        Pair("one", R.string.speech_payment_total_amount_reals_one)
    )
}
