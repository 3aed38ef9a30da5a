package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

/**
 * Defines an option for customers to choose from when selecting an installment
 * plan to pay for payments.
 *
 * @property cardType the [CardType] which the installment option applies to.
 * @property installments the number of installments, this can be any integer
 * greater than zero.
 */
public class InstallmentOption internal constructor(
    val id: UUID,
    val cardType: CardType,
    val installments: Int,
) {
    /**
     * Each option gets a fresh random id, so options with the same card type and count stay
     * distinct.
     */
    internal constructor(cardType: CardType, installments: Int) : this(UUID.randomUUID(), cardType, installments)

    /**
     * The id is left out, so equal-looking options can print identically.
     */
    override fun toString() = "InstallmentOption($cardType, $installments)"
}
