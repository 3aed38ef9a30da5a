package com.torlatro.sdk.feature.cardreader.payment.offline.receipt

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

/**
 * Builds the payload from receipt data only. transactionId is always empty, auth carries
 * referenceNumber, and cardEntry and cvm use the enum toString strings.
 */
internal fun createOfflineApprovedPayload(transactionInfo: TransactionInfo, offlineReceiptData: OfflineReceiptData, localTransactionId: String, references: TransactionReference, localTransactionTime: Long): TransactionApprovedPayload {
    return TransactionApprovedPayload(
        "state",
        "result",
        transactionInfo.amount,
        false,
        auth = offlineReceiptData.referenceNumber,
        aid = offlineReceiptData.aid,
        applicationName = offlineReceiptData.applicationName,
        cardEntry = offlineReceiptData.cem?.toString(),
        cardBrand = offlineReceiptData.cardType,
        cvm = offlineReceiptData.cvm?.toString(),
        tsi = offlineReceiptData.tsi,
        tvr = offlineReceiptData.tvr,
        maskedPan = offlineReceiptData.maskPan,
        transactionId = "",
        transactionReferences = references,
        localTransactionId = localTransactionId,
        localTransactionTime = localTransactionTime,
    )
}
