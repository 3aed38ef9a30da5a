package com.torlatro.sdk.feature.cardreader.ui.util

import amountformat.FormattedAmount
import android.content.Context
import android.util.TypedValue
import androidx.annotation.DrawableRes
import com.torlatro.sdk.feature.cardreader.ui.R
import formatting.CurrencyFormatter
import java.util.Currency
import java.util.Locale

/**
 * [amount] in the minor units of [currency], formatted for the device's locale, e.g. 1250 EUR is
 * "€12.50" in the US.
 */
fun formatCurrency(currency: Currency, amount: Long): String =
    formatCurrencyAsOttoAmount(currency, amount).toString()

/**
 * As [formatCurrency], in the parts that the total amount component shows.
 */
fun formatCurrencyAsOttoAmount(currency: Currency, amount: Long): FormattedAmount =
    CurrencyFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().toOttoAmount(amount)

/**
 * The icon shown beside a card of this brand (the reader's card type name, e.g. "VISA"); one card
 * icon serves every brand.
 */
@DrawableRes
fun String?.getDingbatForCardType(): Int = R.drawable.otto_icon_symbols_card_m

/**
 * This many scaled pixels in pixels, for the font scale of [context].
 */
fun Number.spToPx(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, toFloat(), context.resources.displayMetrics)
