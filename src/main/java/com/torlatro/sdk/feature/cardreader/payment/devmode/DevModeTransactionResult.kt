/*
 * Produces canned transaction outcomes for dev mode. The success path builds a JSON object holding
 * the reference and an optional gratuity, parses it into a TransactionReference, wraps that in an
 * approved payload with fixed card details, and converts the payload with toResult. Each failure
 * helper builds a reason object whose text comes from a new DevModeTranslations bound to the
 * Context passed in.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.toResult
import org.json.JSONObject

class DevModeTransactionResult {

    fun mockSuccessTransactionResult(reference: String, amount: Long, gratuityAmount: Long? = null): Transaction.ResultPayload {
        // The gratuity is added on top of the amount, so amount 1000 with gratuity 150 gives 1150,
        // and a null gratuity adds 0.
        val totalAmount = amount + (gratuityAmount ?: 0)
        JSONObject().apply {
            putOpt("apiReference", reference)
            // Only a non-null gratuity is written, so when gratuityAmount is null the parsed
            // reference sees no gratuity key at all.
            gratuityAmount?.let {
                putOpt("gratuityAmount", gratuityAmount)
            }
        }.let {
            TransactionReference.fromJSON(it)
        }.let {
            // The gratuity shows up only in the amount and the reference.
            TransactionApprovedPayload(
                "state",
                "result",
                amount = totalAmount,
                signatureRequired = true,
                applicationIdentifier = "A0000000031010",
                cardIssuingBank = "VISA",
                cardPaymentEntryMode = "CONTACTLESS_EMV",
                cardholderVerificationMethod = "None",
                maskedPan = "************0119",
                applicationName = "Visa Credit",
                cardPaymentUUID = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
                nrOfInstallments = 0,
                reference = it
            ).let {
                return it.toResult()
            }
        }
    }

    fun mockTransactionFailureReasonCancelledByCustomer(context: Context): TransactionFailureReason.CanceledByUser =
        TransactionFailureReason.CanceledByUser(translations = DevModeTranslations(context = context))


    fun mockTransactionFailureReasonReaderDisconnected(context: Context): TransactionFailureReason.ReaderDisconnected =
        TransactionFailureReason.ReaderDisconnected(translations = DevModeTranslations(context = context))

}
