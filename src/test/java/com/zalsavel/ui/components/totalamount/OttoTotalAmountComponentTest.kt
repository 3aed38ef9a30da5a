package com.zalsavel.ui.components.totalamount

import amountsymbol.SymbolPlacement
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import formatting.CurrencyFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uiresources.R
import java.util.Currency
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OttoTotalAmountComponentTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun formatter(currency: String, locale: Locale) =
        CurrencyFormatter.Builder().currency(Currency.getInstance(currency)).locale(locale)

    @Test
    fun formatterSplitsAmountsInMinorUnitsByLocale() {
        val euros = formatter("EUR", Locale.GERMANY).build().toMoney(1250)
        assertEquals("€", euros.symbol)
        assertEquals("12,50", euros.amount)
        assertEquals(SymbolPlacement.END, euros.placement)

        val dollars = formatter("USD", Locale.US).build()
        assertEquals("$12.50", dollars.format(1250).toString())
        assertEquals(SymbolPlacement.START, dollars.toMoney(1250).placement)
        assertEquals("12", formatter("USD", Locale.US).withoutCents().build().toMoney(1200).amount)
        assertEquals("1,000", formatter("JPY", Locale.US).build().toMoney(1000).amount)
    }

    @Test
    fun showsTheAmountWithItsSymbolOnTheRightSideAndItsTexts() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.totalAmountSecondaryTextTop, "Total incl. tax")
            .build()
        val view = OttoTotalAmountComponent(activity, attrs)
        assertEquals(View.VISIBLE, view.amountSecondaryTextViewTop.visibility)
        assertEquals(View.GONE, view.amountSecondaryTextViewBottom.visibility)

        view.setOttoAmount(formatter("USD", Locale.US).build().format(1250))
        assertEquals("12.50", view.amountValueTextView.text.toString())
        assertEquals("$", view.amountCurrencyTextViewLeft.text.toString())
        assertEquals(View.VISIBLE, view.amountCurrencyTextViewLeft.visibility)
        assertEquals(View.GONE, view.amountCurrencyTextViewRight.visibility)

        // a percentage: bare digits with the symbol after them
        view.setTotalAmountValue("15")
        view.amountCurrencySymbol = "%"
        view.amountCurrencyPosition = SymbolPlacement.END
        assertEquals(View.GONE, view.amountCurrencyTextViewLeft.visibility)
        assertEquals("%", view.amountCurrencyTextViewRight.text.toString())
        assertEquals("15 %", view.contentDescription.toString())

        view.setOttoAmount("n/a")
        assertEquals("n/a", view.totalAmountValue.toString())
        assertEquals(View.GONE, view.amountCurrencyTextViewRight.visibility)
        view.secondaryTextTop = null
        assertEquals(View.GONE, view.amountSecondaryTextViewTop.visibility)
    }
}
