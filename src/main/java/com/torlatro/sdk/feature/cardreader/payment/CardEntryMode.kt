/*
 * The three ways a card can be read: chip, contactless or magnetic stripe.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * How the card was presented, as the transaction states and screens show it.
 */
enum class CardEntryMode {
    Chip,
    Contactless,
    Magstripe,
}
