/*
 * Supplies a canned card payment payload for dev mode, where every field is a fixed literal except
 * the first, a fresh random UUID string, and the Date taken when the method is called.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import java.util.Currency
import java.util.Date
import java.util.UUID

class DevModeRetrievePaymentResult {

    fun mockCardPaymentPayload(): CardPaymentPayload = CardPaymentPayload(
        UUID.randomUUID().toString(),
        1000,
        "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
        true,
        Currency.getInstance("GBP"),
        Date(),
        "VISA",
        "G5363OXS4K",
        null,
        "CONTACTLESS_EMV",
        "Visa Credit",
        1,
    )
}
