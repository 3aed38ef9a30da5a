/*
 * Result of checking offline payment support: Completed carries a Payload whose isSupported flag
 * gives the answer, and Failed carries an OfflineCardFailureReason. Both cases also implement
 * TorlatroApiResult.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class VerifyOfflinePaymentSupportResult {

    /**
     * Class holds the value returned after verifying offline payment support.
     */
    data class Payload(
        val isSupported: Boolean
    )

    class Completed(override val payload: Payload) : VerifyOfflinePaymentSupportResult(),
        TorlatroApiResult.Completed<Payload>

    class Failed(override val reason: OfflineCardFailureReason) : VerifyOfflinePaymentSupportResult(),
        TorlatroApiResult.Failed
}
