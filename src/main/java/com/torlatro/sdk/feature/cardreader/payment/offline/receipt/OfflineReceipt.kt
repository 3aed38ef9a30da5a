/*
 * Builds an approved-transaction payload for an offline payment from the receipt data. It takes
 * only the amount from the transaction info and passes the references, local id and local time
 * through unchanged.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.receipt

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

/**
 * Builds the payload from receipt data only. The receipt's referenceNumber is kept, and cardEntry and cvm use the enum toString strings.
 */
internal fun createOfflineApprovedPayload(transactionInfo: TransactionInfo, offlineReceiptData: OfflineReceiptData, localTransactionId: String, references: TransactionReference, localTransactionTime: Long): TransactionApprovedPayload {
    // The first two arguments are fixed literals, and the fourth is false for every offline
    // payload. The enum fields become their mode or method strings: for example, CONTACTLESS gives
    // CONTACTLESS_EMV, and both PIN methods give PIN. Null enums stay null.
    return TransactionApprovedPayload(
        "state",
        "result",
        transactionInfo.amount,
        false,
        referenceNumber = offlineReceiptData.referenceNumber,
        applicationIdentifier = offlineReceiptData.aid,
        applicationName = offlineReceiptData.applicationName,
        cardPaymentEntryMode = offlineReceiptData.cem?.toString(),
        cardType = offlineReceiptData.cardType,
        cardholderVerificationMethod = offlineReceiptData.cvm?.toString(),
        tsi = offlineReceiptData.tsi,
        tvr = offlineReceiptData.tvr,
        maskedPan = offlineReceiptData.maskPan,
        reference = references,
        localTransactionId = localTransactionId,
        localTransactionTime = localTransactionTime,
    )
}
