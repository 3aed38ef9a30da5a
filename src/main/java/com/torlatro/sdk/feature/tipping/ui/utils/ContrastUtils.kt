/*
 * Helpers decide whether high contrast is on, from an accessibility mode or from the current
 * theme, and restyle a total-amount component to match; applyTheme always styles the amount but
 * restyles the currency texts only when high contrast is on.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.res.Resources
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.ui.R

/**
 * Speech mode counts as high contrast too, so speech users also get the high-contrast styling.
 */
internal fun AccessibilityMode.isHighContrast(): Boolean = this is AccessibilityMode.HighContrast || this is AccessibilityMode.SpeechMode

internal fun Resources.Theme.isHighContrast(): Boolean = obtainBoolean(
    R.attr.contrast_is_high_contrast,
    false
)

/**
 * currencyTheme defaults to amountTheme, so one style covers every text unless a second style is
 * given.
 */
internal fun OttoTotalAmountComponent.applyTheme(
    isHighContrast: Boolean,
    @StyleRes amountTheme: Int,
    @StyleRes currencyTheme: Int = amountTheme
) {
    TextViewCompat.setTextAppearance(amountValueTextView, amountTheme)
    if (isHighContrast) {
        TextViewCompat.setTextAppearance(amountCurrencyTextViewLeft, currencyTheme)
        TextViewCompat.setTextAppearance(amountCurrencyTextViewRight, currencyTheme)

        // The spacer views beside both currency texts are looked up by id and take the currency
        // style as well.
        val leftSpace = findViewById<AppCompatTextView>(R.id.amount_currency_text_view_left_space)
        val rightSpace = findViewById<AppCompatTextView>(R.id.amount_currency_text_view_right_space)
        TextViewCompat.setTextAppearance(leftSpace, currencyTheme)
        TextViewCompat.setTextAppearance(rightSpace, currencyTheme)
    }
}

/**
 * A null mode is never speech mode.
 */
internal fun AccessibilityModeType?.isSpeechMode(): Boolean =
    this != null && this == AccessibilityModeType.Speech
