/*
 * Maps stored payments and approved transactions to the public OfflinePaymentInfo snapshot, using
 * the local transaction time as the merchant approval time.
 */
@file:JvmName("OfflinePaymentInfoKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment

internal fun StoredPayment.toOfflinePaymentInfo() = OfflinePaymentInfo(
    localTransactionId,
    amount,
    localTransactionTime
)

/**
 * A missing local transaction time becomes -1 in merchantApprovedAt.
 */
internal fun TransactionApprovedPayload.toOfflinePaymentInfo() = OfflinePaymentInfo(
    localTransactionId,
    amount,
    localTransactionTime ?: -1L
)
