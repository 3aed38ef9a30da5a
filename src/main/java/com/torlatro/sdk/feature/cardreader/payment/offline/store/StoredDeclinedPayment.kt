/*
 * Immutable record of a declined offline payment with its serialized request, expiry time and
 * forward attempts starting at zero.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import java.util.UUID

data class StoredDeclinedPayment internal constructor(
    val localTransactionId: String,
    val localTransactionTime: Long,
    val expiryTime: Long,
    val deferredRequest: String,
    val paymentSessionId: UUID,
    val forwardAttempts: Int = 0
)
