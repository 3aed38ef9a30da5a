/*
 * Holds one application choice for the card.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp

/**
 * A payment application that a Datecs reader offers for the card; [priority] is the card's
 * application priority, lower first.
 */
internal class DatecsCardPaymentApp(
    override val id: Int,
    override val name: String,
    val priority: Int,
) : CardPaymentApp {
    /**
     * Only the id goes into the string; the name is left out.
     */
    override fun toString() = "CardPaymentApp[$id]"
}
