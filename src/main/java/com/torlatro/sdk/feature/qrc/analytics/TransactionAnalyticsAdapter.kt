/*
 * Defines the adapter that turns transaction state transitions into analytics, and a factory that
 * pairs it with the transaction and herd reporters. It also defines isPostScan, which splits
 * states into those counted as reached after the QR code was scanned and those before.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.Action
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.State

/**
 * Converts [State] and [Action] changes to analytics events.
 */
internal interface TransactionAnalyticsAdapter {
    fun map(
        old: State,
        state: State,
        action: Action
    )

    companion object {}
}

internal fun TransactionAnalyticsAdapter.Companion.create(
    reporter: TransactionAnalyticsReporter,
    herd: HerdAnalyticsReporter
): TransactionAnalyticsAdapter = TransactionAnalyticsAdapterImpl(reporter, herd)

/**
 * True for Scanned, Processed, FetchingResult, FetchingUrl and Completed; false for Initial, the
 * socket setup states and Failed.
 */
internal fun State.isPostScan() = when (this) {
    is State.Completed,
    is State.FetchingResult,
    is State.FetchingUrl,
    is State.HasSocket.Processed,
    is State.HasSocket.Scanned -> true

    is State.Failed,
    is State.HasSocket.Connecting,
    is State.HasSocket.Subscribed,
    is State.HasSocket.Subscribing,
    is State.Initial -> false
}
