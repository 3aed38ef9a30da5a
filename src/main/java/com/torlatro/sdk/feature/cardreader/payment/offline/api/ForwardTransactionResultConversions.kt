/*
 * Builds the public forward result from a deferred forward response and the stored payment it
 * belongs to. Every field comes from the response except the reference and gratuity, which are
 * read from the stored payment's transaction reference.
 */
@file:JvmName("ForwardTransactionResultKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.DeferredResponsePayload
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.toTransactionReference

internal fun DeferredResponsePayload.toResult(
    storedPayment: StoredPayment
): Transaction.ForwardResultPayload {
    val reference = storedPayment.toTransactionReference()
    // A gratuity that is absent or not a whole number, such as "2.50", becomes null instead of
    // failing the conversion.
    val gratuityAmount = try {
        reference?.get("gratuityAmount")?.toLong()
    } catch (_: NumberFormatException) {
        null
    }
    return ForwardTransactionResultImpl(
        transactionId,
        amount,
        gratuityAmount,
        cardType,
        entryMode,
        cvm,
        tsi,
        tvr,
        authorizationCode,
        applicationName,
        aid,
        maskedPan,
        reference,
        referenceNumber,
        approved,
        localTransactionId
    )
}
