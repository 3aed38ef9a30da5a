/*
 * Renders one predefined tipping option as a row showing its position label and its value,
 * inflating its own layout when constructed. bind chooses the value format from the edit mode:
 * PERCENT shows a percentage string, and any other mode shows a currency amount in the device's
 * default locale.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import formatting.CurrencyFormatter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.Currency
import java.util.Locale

@PublishedApi
internal class TerminalTippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defResId: Int = 0
) : LinearLayout(context, attrs, defResId) {

    private val index: TextView
    private val value: TextView

    init {
        // Inflating with this view as the root attaches the child views here, which lets the
        // findViewById calls below find them.
        View.inflate(context, R.layout.layout_item_tipping_predefined_option, this)
        index = findViewById(R.id.item_predefined_option_index)
        value = findViewById(R.id.item_predefined_option_value)
    }

    fun bind(
        optionIndex: Int,
        optionValue: Int,
        editMode: TerminalTippingPredefinedOptionsViewModel.EditMode,
        currency: Currency
    ) {
        index.text = context.getString(R.string.touch_settings_tipping_predefined_option_index, optionIndex)
        if (editMode == TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT) {
            // For example, an optionValue of 15 is passed as the format argument of the percentage
            // string.
            value.text = context.getString(R.string.percentage, optionValue)
        } else {
            // A new formatter is built on every bind with the default locale at that moment, so a
            // locale change shows up at the next bind.
            value.text = CurrencyFormatter.Builder()
                .currency(currency)
                .locale(Locale.getDefault())
                .build()
                .format(optionValue)
                .toString()
        }
    }
}
