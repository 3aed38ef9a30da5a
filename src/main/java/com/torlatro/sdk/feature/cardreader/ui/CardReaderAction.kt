package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.FailureReason

/**
 * Only NotAuthorized maps to NotLoggedIn. Every other failure reason becomes Unknown.
 */
fun FailureReason.toOfflinePaymentFailureReason(): OfflineCardFailureReason {
    return when (this) {
        is TorlatroSDKFailureReason.NotAuthorized -> OfflineCardFailureReason.NotLoggedIn()
        else -> OfflineCardFailureReason.Unknown
    }
}
