/*
 * Measures how long each card transaction takes from authorization to outcome and dispatches one
 * analytics event per transaction. One ReaderStateObserver is registered per reader tag. It
 * records the wall time and entry mode at the first Authorizing state for a transaction id. On
 * Approved or Declined, it removes that record and dispatches a Herd.Event with start time, end
 * time and a success or failure result. Outcomes for an id that was never seen in Authorizing
 * dispatch nothing.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod.Chip
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod.Contactless
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod.Swipe
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.BackendError
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Approved
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Authorizing
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Declined
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformClock

internal class ReaderTransactionHerdAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    /**
     * Changed only under synchronized(this). Attaching and removing observers on reader state
     * happens outside the lock.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * A duplicate tag throws AssertionError before any observer is created. The new observer is
     * attached to the events loop after the lock is released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            if (tag in observers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(reader, analytics, Platform.clock).also {
                observers[tag] = it
            }
        }
        observer.register(eventsLoop)
    }

    private class ReaderStateObserver(
        private val reader: Reader,
        private val analytics: Analytics,
        private val clock: PlatformClock
    ) {
        /**
         * start is the wall time of the first Authorizing state; entryMode is the label derived
         * from the payment method at that moment.
         */
        private class HerdHolder(val start: Long, val entryMode: String)

        /**
         * Keyed by transaction id string. An entry exists from the first Authorizing state until
         * Approved or Declined removes it.
         */
        private val herd = mutableMapOf<String, HerdHolder>()

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is Authorizing -> onAuthorizing(state)
                    is Approved -> onApproved(state)
                    is Declined -> onDeclined(state)
                    else -> {}
                }
            }
        }

        private fun onApproved(readerState: Approved) {
            // remove returns null for an unknown id, so an approval with no recorded start
            // dispatches nothing, and a repeated approval for the same id is ignored.
            herd.remove(readerState.transaction.id.toString())
                ?.let { holder ->
                    analytics.dispatch(
                        Herd.Event(
                            Herd.Type.Payment(holder.entryMode),
                            holder.start,
                            clock.currentWallTime,
                            Herd.Result.Success
                        )
                    )
                }
        }

        private fun onAuthorizing(readerState: Authorizing) {
            val identifier = readerState.transaction.id.toString()

            val contains = herd.containsKey(identifier)

            // Only the first Authorizing state of a transaction records its start time
            if (!contains) {
                val entry = toEntryDescription(readerState.transactionConfig.method)
                val timestamp = clock.currentWallTime
                herd.put(identifier, HerdHolder(timestamp, entry))
            }
        }

        /**
         * As with approvals, only the first outcome for a recorded id dispatches an event.
         */
        private fun onDeclined(readerState: Declined) {
            herd.remove(readerState.transaction.id.toString())
                ?.let { holder ->
                    var errorDescription = readerState.reason.toReasonDescription()

                    // For BackendError, a non-null error is appended after a space; for example,
                    // description "X" with error "E" gives "X E". A null error leaves the
                    // description unchanged.
                    if (readerState.reason is BackendError) {
                        val reason = readerState.reason as BackendError

                        if (reason.error != null) {
                            errorDescription = errorDescription + " " + reason.error
                        }
                    }
                    analytics.dispatch(
                        Herd.Event(
                            Herd.Type.Payment(holder.entryMode),
                            holder.start,
                            clock.currentWallTime,
                            Herd.Result.Failure(errorDescription)
                        )
                    )
                }
        }

        /**
         * There is no else branch, so these cases must cover every PaymentMethod; a new method
         * will not compile here until it is given a label.
         */
        private fun toEntryDescription(method: PaymentMethod): String = when (method) {
            Chip -> "EMV"
            Swipe -> "MAGSTRIPE"
            Contactless -> "CONTACTLESS_EMV"
        }

        /**
         * register and unregister add and remove the same observer object, so unregister detaches
         * exactly what register attached.
         */
        fun register(eventsLoop: EventsLoop) = reader.state.addObserver(readerStateObserver, eventsLoop)

        fun unregister() = reader.state.removeObserver(readerStateObserver)
    }
}
