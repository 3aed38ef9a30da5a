/*
 * Row view for one predefined tip option, showing a numbered label and a formatted value. init
 * inflates the row layout into this LinearLayout and keeps its two TextViews. bind fills them,
 * showing the value as a percentage in PERCENT mode and as currency in the default locale
 * otherwise.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R

import java.util.Currency
import java.util.Locale

import formatting.CurrencyFormatter

internal class V3TippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val index: TextView
    private val value: TextView

    init {
        // Passing this as the root attaches the inflated children here, so findViewById can find
        // the TextViews.
        inflate(context, R.layout.layout_item_tipping_predefined_option, this)

        index = findViewById(R.id.item_predefined_option_index)
        value = findViewById(R.id.item_predefined_option_value)
    }

    fun bind(
        optionIndex: Int,
        optionValue: Int,
        editMode: V3TippingPredefinedOptionsViewModel.EditMode,
        currency: Currency
    ) {
        index.text = context.getString(
            R.string.touch_settings_tipping_predefined_option_index,
            optionIndex
        )
        // For example, PERCENT mode with 15 passes 15 into the percentage string; every other mode
        // passes the raw value to CurrencyFormatter.
        value.text = when (editMode) {
            V3TippingPredefinedOptionsViewModel.EditMode.PERCENT -> context.getString(
                R.string.percentage,
                optionValue
            )
            else -> CurrencyFormatter.Builder()
                .currency(currency)
                .locale(Locale.getDefault())
                .build().format(optionValue).toString()
        }
    }
}
