/*
 * A card application offered for choice, with a numeric id and a display name.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * A payment application on the card that the cardholder may choose.
 */
interface CardPaymentApp {
    val id: Int
    val name: String
}
