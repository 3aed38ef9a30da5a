/*
 * Summary entry for a stored payment, carrying its identifiers, local transaction time and attempt
 * count.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import java.util.UUID

data class StoredPaymentItem internal constructor(
    val localTransactionId: String,
    val paymentSessionId: UUID,
    val localTransactionTime: Long,
    val attempts: Int
)
