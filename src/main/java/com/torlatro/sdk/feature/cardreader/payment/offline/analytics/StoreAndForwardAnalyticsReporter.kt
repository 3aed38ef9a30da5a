/*
 * Defines how Store-and-Forward analytics are reported: callers build one Event subtype per step
 * and pass it to report. The companion object is itself a function from Analytics to a reporter,
 * so calling the interface name with an Analytics instance builds a
 * StoreAndForwardAnalyticsReporterImpl. Some events carry PurchaseInfo and, in two cases,
 * CardReaderInfo; others are keyed by payment session and local transaction IDs, with counters and
 * flags left nullable.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import java.util.UUID

/**
 * Interface for the analytics for the Store-and-Forward flow
 */
internal interface StoreAndForwardAnalyticsReporter {
    /**
     * Delegating to the constructor reference makes StoreAndForwardAnalyticsReporter(analytics)
     * resolve to the companion's invoke, which returns a new StoreAndForwardAnalyticsReporterImpl
     * on each call.
     */
    companion object : (Analytics) -> StoreAndForwardAnalyticsReporter by ::StoreAndForwardAnalyticsReporterImpl

    fun report(event: Event)

    /**
     * Sealed, so a when over Event can be checked for exhaustiveness; a new subtype must then be
     * handled wherever such a when exists.
     */
    sealed class Event {

        class StoreAndForwardStoredTransaction(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val localTransactionId: String?,
            val sdkApproved: Boolean,
            val sdkDeclineReason: String? = null,
            val totalOfflineCount: Long? = null,
            val totalOfflineAmount: Long? = null,
        ) : Event()

        class StoreAndForwardUploadedTransaction(
            val paymentSessionId: UUID? = null,
            val localTransactionId: String? = null,
            val sdkApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        // Unlike the uploaded and failed-forward events, localTransactionId is required here, as
        // in both deletion events.
        class StoreAndForwardProcessedByBackend(
            val paymentSessionId: UUID? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val beApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        class StoreAndForwardFailedForward(
            val paymentSessionId: UUID? = null,
            val localTransactionId: String? = null,
            val sdkApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        class StoreAndForwardCancelledBySDK(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val reason: String
        ) : Event()

        class StoreAndForwardDeletedTransaction(
            val paymentSessionId: UUID? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val retentionPeriod: Long? = null
        ) : Event()

        class StoreAndForwardExceededLimit(
            val transactionInfo: PurchaseInfo,
            val reason: String? = null
        ) : Event()

        class StoreAndForwardDeletedExpiredTransaction(
            val paymentSessionId: UUID? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val retentionPeriod: Long? = null,
        ) : Event()

        class StoreAndForwardSetLimits(
            val maxTotalAmount: Long?,
            val maxTxAmount: Long?
        ) : Event()

        // A singleton with no fields, so each report of it carries the same value.
        object StoreAndForwardObservedForwardResult : Event()
    }

}
