/*
 * Result of checking offline payment readiness: Completed carries a Payload whose isReady flag
 * gives the answer, and Failed carries an OfflineCardFailureReason. Both cases also implement
 * TorlatroApiResult.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class VerifyOfflinePaymentReadinessResult {

    /**
     * Class holds the value returned after verifying offline payment readiness.
     */
    data class Payload(
        val isReady: Boolean
    )

    class Completed(override val payload: Payload) : VerifyOfflinePaymentReadinessResult(),
        TorlatroApiResult.Completed<Payload>

    class Failed(override val reason: OfflineCardFailureReason) : VerifyOfflinePaymentReadinessResult(),
        TorlatroApiResult.Failed
}
