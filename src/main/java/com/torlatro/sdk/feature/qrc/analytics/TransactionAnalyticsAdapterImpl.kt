/*
 * Compares the previous and new transaction state on each change and fires events only when a
 * state is entered, never while it is kept. Each check is independent, so one transition can emit
 * several events; for example, Initial to Failed reports both the init event and a failure.
 * Failures with a known reason get a dedicated event. The rest are attributed by the state the
 * transaction failed from and the action that caused the failure.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.Action
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.State

internal class TransactionAnalyticsAdapterImpl(
    private val reporter: TransactionAnalyticsReporter,
    private val herd: HerdAnalyticsReporter,
) : TransactionAnalyticsAdapter {
    override fun map(
        old: State,
        state: State,
        action: Action
    ) {
        if (old is State.Initial && state !is State.Initial) {
            reporter.reportInitTransaction()
            herd.reportPaymentStat()
        }

        if (old !is State.HasSocket.Scanned && state is State.HasSocket.Scanned) {
            reporter.reportQrCodeScanned()
        }

        if (old !is State.HasSocket.Processed && state is State.HasSocket.Processed) {
            reporter.reportPaymentConfirmed()
        }

        // Leaving any socket state directly into FetchingResult marks the end of the websocket
        // phase.
        if (old is State.HasSocket && state is State.FetchingResult) {
            reporter.reportWebSocketCompleted()
        }

        if (old !is State.Completed && state is State.Completed) {
            reporter.reportFetchPaymentInfoSucceed(state.payment.type)
            herd.reportPaymentCompleted()
        }

        if (old !is State.Failed && state is State.Failed) {
            // Set when a socket error was already sent to herd, so the generic herd failure below
            // is not sent a second time.
            var socketError = false

            when (val reason = state.reason) {
                is QrcTransactionFailureReason.AboveMaximum -> reporter.reportAboveMaximum()
                is QrcTransactionFailureReason.BelowMinimum -> reporter.reportBelowMinimum()
                is QrcTransactionFailureReason.CancelledByBuyer -> reporter.reportCancelledByBuyer()
                is QrcTransactionFailureReason.CancelledByMerchant -> reporter.reportCancelledByMerchant()
                is QrcTransactionFailureReason.LocationFetchFailed -> reporter.reportNoLocationAvailable()
                is QrcTransactionFailureReason.Timeout -> reporter.reportWebSocketTimeout()
                else -> {
                    if (old is State.HasSocket) {
                        if (action is Action.SocketStateChanged.Event) {
                            val event = action.event

                            if (event is QrcSocket.EventIn.Error) {
                                socketError = true

                                // When the error has no message, herd gets the event type's string
                                // form instead. The transaction reporter gets the message as is,
                                // which may be null.
                                herd.reportWebSocketFailed(event.message ?: "${event.type}")
                                reporter.reportWebSocketError(event.message)
                            }
                        }

                        if (action is Action.SocketStateChanged.Closed) {
                            reporter.reportWebSocketError()
                        }
                    }

                    if (old is State.FetchingResult) {
                        reporter.reportFetchPaymentInfoFailed(state.reason)
                    }

                    if (old is State.FetchingUrl) {
                        reporter.reportInitTransactionFailed(state.reason)
                    }
                }
            }

            // Herd hears of a failure only if it happened after the scan. For example, Scanned to
            // Failed reports it, while Subscribed to Failed does not.
            if (!socketError && old.isPostScan()) herd.reportPaymentFailed(state.reason)
        }
    }
}
