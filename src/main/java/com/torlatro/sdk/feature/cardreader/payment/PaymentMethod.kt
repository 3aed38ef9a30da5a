/*
 * Lists the three ways a reader can take a card.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * How the card was read by the reader.
 */
enum class PaymentMethod {
    Chip,
    Contactless,
    Swipe,
}
