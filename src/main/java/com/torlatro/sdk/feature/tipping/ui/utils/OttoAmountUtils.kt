/*
 * Joins a formatted amount and its symbol with one space on the side its placement names; an empty
 * symbol gives the bare amount.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import amountsymbol.SymbolPlacement
import amountformat.FormattedAmount

fun FormattedAmount.toFormattedString() : String {
    if (symbol.isEmpty()) {
        return amount
    }

    return when (placement) {
        SymbolPlacement.START -> "$symbol $amount"
        SymbolPlacement.END -> "$amount $symbol"
    }
}
