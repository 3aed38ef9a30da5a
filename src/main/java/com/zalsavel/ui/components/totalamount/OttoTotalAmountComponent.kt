/*
 * Inflates a vertical amount display and keeps references to its text views. Every setter writes
 * its view and then recomputes visibility and the content description. The digits, symbol and
 * placement can be set separately or together through ottoAmount or setOttoAmount. showSymbol and
 * updateDescription read the current values of all three, so any set order ends the same.
 */
package com.zalsavel.ui.components.totalamount

import amountformat.FormattedAmount
import amountsymbol.SymbolPlacement
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import uiresources.R
import views.setVisible

/**
 * Shows an amount large, with its currency symbol before or after it, and an optional line of text
 * above and below.
 */
class OttoTotalAmountComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Public, so callers can restyle the views directly; text set on them this way skips the
     * visibility and description updates.
     */
    val amountValueTextView: AppCompatTextView
    val amountCurrencyTextViewLeft: AppCompatTextView
    val amountCurrencyTextViewRight: AppCompatTextView
    val amountSecondaryTextViewTop: AppCompatTextView
    val amountSecondaryTextViewBottom: AppCompatTextView
    /**
     * Spacer views shown and hidden together with their symbol view.
     */
    private val leftSpace: AppCompatTextView
    private val rightSpace: AppCompatTextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        inflate(context, R.layout.otto_total_amount_component, this)
        amountValueTextView = findViewById(R.id.amount_value_text_view)
        amountCurrencyTextViewLeft = findViewById(R.id.amount_currency_text_view_left)
        amountCurrencyTextViewRight = findViewById(R.id.amount_currency_text_view_right)
        amountSecondaryTextViewTop = findViewById(R.id.amount_secondary_text_view_top)
        amountSecondaryTextViewBottom = findViewById(R.id.amount_secondary_text_view_bottom)
        leftSpace = findViewById(R.id.amount_currency_text_view_left_space)
        rightSpace = findViewById(R.id.amount_currency_text_view_right_space)
        // init runs before the initializers of amountCurrencySymbol and amountCurrencyPosition
        // below, so it touches only the secondary texts, never showSymbol or updateDescription.
        // Those initializers write the backing fields without running the setters.
        context.obtainStyledAttributes(attrs, R.styleable.OttoTotalAmountComponent).apply {
            try {
                // Assigning through the property runs showText, so a missing attribute hides that
                // line.
                secondaryTextTop = getString(R.styleable.OttoTotalAmountComponent_totalAmountSecondaryTextTop)
                secondaryTextBottom = getString(R.styleable.OttoTotalAmountComponent_totalAmountSecondaryTextBottom)
            } finally {
                recycle()
            }
        }
    }

    /** The amount in its parts; setting it shows the digits and the symbol on its side. */
    var ottoAmount: FormattedAmount? = null
        set(value) {
            field = value
            if (value != null) {
                // Placement and symbol come first; each setter runs showSymbol, and the amount
                // setter updates the description last. A null value only clears the field and
                // leaves the displayed text.
                amountCurrencyPosition = value.placement
                amountCurrencySymbol = value.symbol
                totalAmountValue = value.amount
            }
        }

    /**
     * Shows an amount: a [FormattedAmount] in its parts, any other text whole with no symbol.
     */
    fun setOttoAmount(amount: CharSequence) {
        if (amount is FormattedAmount) {
            ottoAmount = amount
        } else {
            ottoAmount = null
            // The symbol is cleared so one from an earlier FormattedAmount doesn't stay beside
            // plain text.
            amountCurrencySymbol = ""
            totalAmountValue = amount
        }
    }

    /** The digits alone, e.g. "12.50", or a percentage such as "15". */
    var totalAmountValue: CharSequence
        get() = amountValueTextView.text
        set(value) {
            amountValueTextView.text = value
            updateDescription()
        }

    fun setTotalAmountValue(value: String) {
        totalAmountValue = value
    }

    var amountCurrencySymbol: String = ""
        set(value) {
            field = value
            showSymbol()
        }

    var amountCurrencyPosition: SymbolPlacement = SymbolPlacement.START
        set(value) {
            field = value
            showSymbol()
        }

    var secondaryTextTop: CharSequence?
        get() = amountSecondaryTextViewTop.text
        set(value) = showText(amountSecondaryTextViewTop, value)

    var secondaryTextBottom: CharSequence?
        get() = amountSecondaryTextViewBottom.text
        set(value) = showText(amountSecondaryTextViewBottom, value)

    private fun showText(view: AppCompatTextView, text: CharSequence?) {
        view.text = text
        view.setVisible(!text.isNullOrEmpty())
    }

    private fun showSymbol() {
        // Both flags are false for an empty symbol, so then no symbol or spacer shows.
        val start = amountCurrencySymbol.isNotEmpty() && amountCurrencyPosition == SymbolPlacement.START
        val end = amountCurrencySymbol.isNotEmpty() && amountCurrencyPosition == SymbolPlacement.END
        // Both views get the text; only visibility decides which one appears.
        amountCurrencyTextViewLeft.text = amountCurrencySymbol
        amountCurrencyTextViewRight.text = amountCurrencySymbol
        amountCurrencyTextViewLeft.setVisible(start)
        leftSpace.setVisible(start)
        amountCurrencyTextViewRight.setVisible(end)
        rightSpace.setVisible(end)
        updateDescription()
    }

    /** Read as one: the symbol and the digits in their order. */
    private fun updateDescription() {
        // With "€" and "12.50", START reads "€ 12.50", END reads "12.50 €" and an empty symbol
        // reads "12.50".
        contentDescription = when {
            amountCurrencySymbol.isEmpty() -> totalAmountValue
            amountCurrencyPosition == SymbolPlacement.START -> "$amountCurrencySymbol ${totalAmountValue}"
            else -> "$totalAmountValue $amountCurrencySymbol"
        }
    }
}
