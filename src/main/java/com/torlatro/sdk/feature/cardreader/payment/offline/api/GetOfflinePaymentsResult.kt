/*
 * Result of listing stored offline payments. It is either Completed, holding a list of payment
 * infos that may be empty, or Failed, holding an offline card failure reason, through
 * TorlatroApiResult.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class GetOfflinePaymentsResult {
    class Completed(override val payload: List<OfflinePaymentInfo>)
        : TorlatroApiResult.Completed<List<OfflinePaymentInfo>>, GetOfflinePaymentsResult()

    class Failed(override val reason: OfflineCardFailureReason) : TorlatroApiResult.Failed,
        GetOfflinePaymentsResult()
}
