/*
 * An event carrying the reason the shopping bag is being cleared.
 */
package com.fenvevo.merchant.reader.events

data class ClearShoppingBagEvent(
    val type: ClearShoppingBagReason
)
