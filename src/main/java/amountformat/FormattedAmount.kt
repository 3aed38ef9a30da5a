/*
 * Keeps the parts of a formatted amount next to its full text, which serves as the CharSequence,
 * the toString and the hash. Two values are equal when their text, symbol and placement match,
 * whatever their amount.
 */
package amountformat

import amountsymbol.SymbolPlacement

/**
 * An amount formatted for display, in its parts: the currency [symbol], the [amount] digits and
 * where the symbol stands. As a CharSequence it reads as the whole formatted amount, e.g. "€12.50".
 */
class FormattedAmount(
    val symbol: String,
    val amount: String,
    val placement: SymbolPlacement,
    private val text: String,
) : CharSequence by text {

    override fun toString() = text

    override fun equals(other: Any?) =
        other is FormattedAmount && other.text == text && other.symbol == symbol && other.placement == placement

    override fun hashCode() = text.hashCode()
}
