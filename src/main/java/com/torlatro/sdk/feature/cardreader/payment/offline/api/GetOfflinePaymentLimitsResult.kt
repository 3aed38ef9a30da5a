/*
 * Result of fetching offline payment limits. It is either Completed, holding the limits, or
 * Failed, holding an offline card failure reason, through the shared TorlatroApiResult interfaces.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class GetOfflinePaymentLimitsResult {
    class Completed(override val payload: OfflinePaymentLimits) : TorlatroApiResult.Completed<OfflinePaymentLimits>,
        GetOfflinePaymentLimitsResult()

    class Failed(override val reason: OfflineCardFailureReason) : TorlatroApiResult.Failed,
        GetOfflinePaymentLimitsResult()
}
