/*
 * Either START, before the amount, or END, after it.
 */
package amountsymbol

/** Where the currency symbol stands next to an amount. */
enum class SymbolPlacement {
    START,
    END,
}
