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
        // A null gratuity counts as zero, e.g. amount 1000 with gratuity 150 gives totalAmount
        // 1150.
        val totalAmount = amount + (gratuityAmount ?: 0)
        JSONObject().apply {
            putOpt("apiReference", reference)
            // Without a gratuity the key is left out of the reference JSON entirely.
            gratuityAmount?.let {
                putOpt("gratuityAmount", gratuityAmount)
            }
        }.let {
            TransactionReference.fromJSON(it)
        }.let {
            // tipAmount stays 0 even when a gratuity is passed; the gratuity shows up only in
            // totalAmount and the reference.
            TransactionApprovedPayload(
                "state",
                "result",
                totalAmount = totalAmount,
                signatureRequired = true,
                application = "A0000000031010",
                correlationId = "01086BED527FDA321CC8718F44839CD909378B4C",
                readerId = "G5363OXS4K",
                cardIssuingBank = "VISA",
                pan2 = null,
                entryMode = "CONTACTLESS_EMV",
                cvm = "None",
                pcrc = "0000000000",
                ivcvm = null,
                pan4 = "************0119",
                applicationLabel = "Visa Credit",
                macEncryption = "123456",
                customerDeviceId = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
                tipAmount = 0,
                numberOfInstallments = 0,
                transactionStatus = null,
                reversalStatus = null,
                transactionStateDetails = null,
                transactionReference = it
            ).let {
                // Returns from mockSuccessTransactionResult itself; the let chain yields no other
                // value.
                return it.toResult()
            }
        }
    }

    /**
     * Built on DevModeTranslations, so key-based texts in these reasons come back as the raw key.
     */
    fun mockTransactionFailureReasonCancelledByCustomer(context: Context): TransactionFailureReason.CanceledByUser =
        TransactionFailureReason.CanceledByUser(translations = DevModeTranslations(context = context))


    fun mockTransactionFailureReasonReaderDisconnected(context: Context): TransactionFailureReason.ReaderDisconnected =
        TransactionFailureReason.ReaderDisconnected(translations = DevModeTranslations(context = context))

}
