package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.meta.Platform

import java.util.UUID

/**
 * Wraps pertinent data about an approved offline transaction.
 */
internal data class ApprovedOfflineTransaction(
    val userConfig: UserConfig?,
    val readerInfo: CardReaderInfo,
    val transactionInfo: TransactionInfo,
    val txConfig: TransactionConfig,
    val platform: Platform,
    val onlineAuthEvent: List<ByteArray>,
    val offlinePaymentStorage: OfflinePaymentStorage,
    val offlineLimitationsStorage: OfflineLimitationsStorage,
    val offlineReceiptData: OfflineReceiptData,
    val retentionSeconds: Long,
    val location: LocationData?,
    val paymentSessionId: UUID
)
