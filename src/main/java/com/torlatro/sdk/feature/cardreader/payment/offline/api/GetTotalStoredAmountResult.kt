/*
 * Result of summing stored offline payments. Completed wraps the total in the Payload data class
 * rather than returning a bare Long, and Failed carries an offline card failure reason.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class GetTotalStoredAmountResult {
    data class Payload(val totalAmount: Long)

    class Completed(override val payload: Payload) : TorlatroApiResult.Completed<Payload>,
        GetTotalStoredAmountResult()

    class Failed(override val reason: OfflineCardFailureReason) : TorlatroApiResult.Failed,
        GetTotalStoredAmountResult()
}
