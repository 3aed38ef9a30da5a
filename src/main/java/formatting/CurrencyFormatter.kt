/*
 * Turns an integer count of minor units into a FormattedAmount. The amount goes through a currency
 * NumberFormat for the full text and a plain NumberFormat for the digits. The symbol's position in
 * the full text gives the placement, which OttoTotalAmountComponent uses to arrange the symbol.
 */
package formatting

import amountformat.FormattedAmount
import amountsymbol.SymbolPlacement
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats amounts given in the currency's minor units (cents), e.g. 1250 in EUR for Locale.US is
 * "€12.50". Built with [Builder]: the currency is required, the locale defaults to the device's.
 */
class CurrencyFormatter private constructor(
    private val currency: Currency,
    private val locale: Locale,
    private val withDecimals: Boolean,
) {

    /**
     * getDefaultFractionDigits is -1 for pseudo-currencies such as XXX; clamping makes those 0, so
     * the input is treated as whole units.
     */
    private val fractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)

    /**
     * Only the shown digits change; the scaling always uses fractionDigits.
     */
    private fun digits() = if (withDecimals) fractionDigits else 0

    /** The whole formatted amount, symbol included. */
    fun format(amount: Number): CharSequence = toMoney(amount)

    /**
     * format and toOttoAmount both return the result of toMoney.
     */
    fun toOttoAmount(amount: Number): FormattedAmount = toMoney(amount)

    fun toMoney(amount: Number): FormattedAmount {
        // toLong truncates, so 12.9 is taken as 12 minor units. 1250 in EUR becomes 12.50.
        val value = BigDecimal.valueOf(amount.toLong()).movePointLeft(fractionDigits)
        // A fresh NumberFormat on each call, since NumberFormat instances are not thread-safe. Its
        // default HALF_EVEN rounding matters without decimals: 1250 gives "€12", 1350 gives "€14".
        val text = NumberFormat.getCurrencyInstance(locale).apply {
            currency = this@CurrencyFormatter.currency
            minimumFractionDigits = digits()
            maximumFractionDigits = digits()
        }.format(value)
        val number = NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = digits()
            maximumFractionDigits = digits()
        }.format(value)
        val symbol = currency.getSymbol(locale)
        // In "€12.50" the symbol sits at index 0 and the first digit at 1, so the placement is
        // START. In a text like "12,50 €" it is END. If the symbol is absent, indexOf gives -1 and
        // START wins.
        val placement = if (text.indexOf(symbol) <= text.indexOfFirst { it.isDigit() }) SymbolPlacement.START else SymbolPlacement.END
        return FormattedAmount(symbol, number, placement, text)
    }

    class Builder {
        private var currency: Currency? = null
        private var locale: Locale = Locale.getDefault()
        private var withDecimals = true

        fun currency(currency: Currency) = apply { this.currency = currency }

        fun withCurrency(currency: Currency) = currency(currency)

        fun locale(locale: Locale) = apply { this.locale = locale }

        fun withLocale(locale: Locale) = locale(locale)

        /** Shows whole units only: 1200 cents of EUR read "€12". */
        fun withoutDecimals() = apply { withDecimals = false }

        fun withoutCents() = withoutDecimals()

        /**
         * Throws IllegalArgumentException when currency was never set; locale and decimals have
         * defaults.
         */
        fun build() = CurrencyFormatter(
            requireNotNull(currency) { "CurrencyFormatter needs a currency" },
            locale,
            withDecimals,
        )
    }
}
