package com.torlatro.sdk.feature.cardreader.payment.offline.api

import R6.H
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

/**
 * Completed passes its H payload through as is; Failed carries only the reason.
 */
sealed class ObserveOfflineEventResult {

    class Completed(override val payload: H) : TorlatroApiResult.Completed<H>, ObserveOfflineEventResult()

    class Failed(override val reason: OfflineCardFailureReason) : TorlatroApiResult.Failed, ObserveOfflineEventResult()
}
