/*
 * A vertical, centred tile for one tip choice, which inflates its title and description and takes
 * its background and text sizes from theme attributes, falling back to dimension resources. One of
 * two bind methods fills it: bindCustomAmount shows only a custom-tip label, and bindTipAmount
 * shows the option's title with its amount formatted in the given currency. Each bind method sets
 * the description's visibility, so a reused button can switch between the two.
 */
package com.torlatro.sdk.feature.tipping.ui

import formatting.CurrencyFormatter
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingOption
import com.torlatro.sdk.feature.tipping.ui.utils.obtainDimension
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.Currency
import java.util.Locale

internal class PresetPercentageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val title: TextView
    private val description: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        inflate(context, R.layout.tipping_include_preset_tip_button, this)

        title = findViewById(R.id.preset_tip_amount_title)
        description = findViewById(R.id.preset_tip_amount_description)

        // The background is set only when the theme defines the attribute; otherwise the layout's
        // default stays.
        context.theme.obtainResourceId(R.attr.ppb_backgroundResource)?.let {
            setBackgroundResource(it)
        }
    }

    fun bindCustomAmount() {
        title.setText(R.string.in_app_tipping_custom_tip)
        // The size is applied in pixels because the fallback from getDimension is already in
        // pixels.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.theme.obtainDimension(
            R.attr.ppb_customTipTitleTextSize,
            resources.getDimension(R.dimen.tipping_preset_card_title2)
        ))
        description.visibility = View.GONE
    }

    fun bindTipAmount(tipAmount: TippingOption, currency: Currency) {
        title.text = tipAmount.title
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.theme.obtainDimension(
            R.attr.ppb_titleTextSize,
            resources.getDimension(R.dimen.tipping_preset_card_title1)
        ))

        description.visibility = View.VISIBLE
        // The formatter is built on every call with the device's default locale, which decides
        // grouping and layout, while the currency argument decides which currency is shown.
        val money = CurrencyFormatter.Builder()
            .currency(currency)
            .locale(Locale.getDefault())
            .build()
            .format(tipAmount.amount)
        description.text = money.toString()
    }
}
