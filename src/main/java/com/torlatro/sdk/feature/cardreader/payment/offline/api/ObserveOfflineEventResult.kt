/*
 * Result of subscribing to offline payment events. Completed hands back a SharedFlow that callers
 * collect to receive merchant approval and online processing events, and Failed carries an offline
 * card failure reason instead.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import kotlinx.coroutines.flow.SharedFlow
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class ObserveOfflineEventResult {

    class Completed(override val payload: SharedFlow<OfflinePaymentEvent>) : TorlatroApiResult.Completed<SharedFlow<OfflinePaymentEvent>>, ObserveOfflineEventResult()

    class Failed(override val reason: OfflineCardFailureReason) : TorlatroApiResult.Failed, ObserveOfflineEventResult()
}
