package com.torlatro.sdk.feature.cardreader.payment.offline.api

/**
 * Information about a stored offline payment.
 *
 * @property localTransactionId Locally generated ID for this transaction.
 * @property amount The amount of this transaction.
 * @property merchantApprovedAt The time at which the merchant approved the transaction.
 */
data class OfflinePaymentInfo(
    val localTransactionId: String?,
    val amount: Long,
    val merchantApprovedAt: Long,
)
