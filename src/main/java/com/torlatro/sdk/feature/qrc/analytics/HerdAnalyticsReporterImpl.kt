/*
 * Times one payment. reportPaymentStat records the clock's wall time, and each later success,
 * failure or websocket failure dispatches a Herd event with that start, the current wall time and
 * the result. Until a start is recorded, these calls send nothing.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.meta.PlatformClock

internal class HerdAnalyticsReporterImpl(
    variant: String,
    private val analytics: Analytics,
    private val clock: PlatformClock,
) : HerdAnalyticsReporter {
    /**
     * The PayPalQrc type is used for every variant, so only the variant string tells PayPal and
     * Venmo apart.
     */
    private val type = Herd.Type.PayPalQrc(variant)
    /**
     * Null until reportPaymentStat. No result resets it, so repeated results reuse the same start.
     */
    private var started: Long? = null

    override fun reportPaymentCompleted() {
        // With a start of 1000 and a current time of 1500, this sends Event(type, 1000, 1500,
        // Success).
        started?.let {
            analytics.dispatch(
                Herd.Event(
                    type,
                    it,
                    clock.currentWallTime,
                    Herd.Result.Success
                )
            )
        }
    }

    override fun reportPaymentFailed(reason: QrcTransactionFailureReason) {
        started?.let {
            analytics.dispatch(
                Herd.Event(
                    type,
                    it,
                    clock.currentWallTime,
                    Herd.Result.Failure(reason.toDescription())
                )
            )
        }
    }

    override fun reportPaymentStat() {
        started = clock.currentWallTime
    }

    override fun reportWebSocketFailed(reason: String) {
        // Wraps the reason in the failure text; for example, reason timeout gives
        // websocketError<timeout>.
        started?.let {
            analytics.dispatch(
                Herd.Event(
                    type,
                    it,
                    clock.currentWallTime,
                    Herd.Result.Failure("websocketError<$reason>")
                )
            )
        }
    }
}
