package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.Transaction

/**
 * Payment events for offline payment.
 */
sealed class OfflinePaymentEvent(val localTransactionId: String?) {
    /**
     * Event emitted indicating that the payment has been approved by the merchant.
     * @param payload A snapshot of the payment information.
     */
    data class MerchantApproved(val payload: OfflinePaymentInfo) : OfflinePaymentEvent(payload.localTransactionId)

    /**
     * Event emitted indicating that the payment is being processed online.
     * @param payload A snapshot of the payment information.
     */
    data class ProcessingOnline(val payload: OfflinePaymentInfo) : OfflinePaymentEvent(payload.localTransactionId)

    /**
     * Event emitted indicating that the payment was processed online.
     * @param payload The result of forwarding the payment.
     */
    data class ProcessedOnline(val payload: Transaction.ForwardResultPayload) : OfflinePaymentEvent(payload.localTransactionId)
}
