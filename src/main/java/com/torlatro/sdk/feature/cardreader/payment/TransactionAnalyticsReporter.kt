package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

internal interface TransactionAnalyticsReporter {

    /**
     * Takes both the previous and the new state, so a transition can be reported rather than just
     * a state.
     */
    fun report(old: Transaction.State, new: Transaction.State)
    fun report(event: Event)

    /**
     * The companion is itself a factory. Calling TransactionAnalyticsReporter(analytics,
     * userConfigState, eventsLoop) builds a TransactionAnalyticsReporterImpl.
     */
    companion object : (Analytics, State<UserConfig>, EventsLoop) -> TransactionAnalyticsReporter by ({ analytics, userConfigState, eventsLoop -> TransactionAnalyticsReporterImpl(analytics, userConfigState, eventsLoop)})

    /**
     * Events outside the state transition flow, passed through report(event).
     */
    sealed class Event {
        class FcCompletedDetachedFromReader(val info: PurchaseInfo): Event()
        class RecoverTransactionResult(val clientSessionId: String,val recoveryStatus: Boolean,val transactionStatus: String): Event()
        class AbortTransactionResult(val clientSessionId: String, val abortStatus: Boolean): Event()
        class TippingInProgressEvent(val tippingEvent: TippingEvent,val purchaseInfo: PurchaseInfo,val readerInfo: SelectedReaderInfo): Event()
        class TippingCompletedTrackEvent(val gratuityStatus: GratuityManager.GratuityStatus,val tippingCompletedEvent: TippingCompletedEvent, val purchaseInfo: PurchaseInfo,val readerInfo: SelectedReaderInfo): Event()
    }
}
