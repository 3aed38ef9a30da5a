/*
 * Drives the approved-message step of each registered reader by watching its state. On approval it
 * does one of three things: it completes a transaction that is detached from the reader, asks the
 * reader to show a translated approved message, or marks the message as shown at once. When the
 * reader reports the message is showing, a delayed task tagged per reader sends the shown command.
 * A disconnect or sleep cancels that task. The manager keeps one observer per tag in a map guarded
 * by its own lock; register must come before forget for the same tag.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.concurrent.TimeUnit

internal class TransactionApprovedMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by reader tag; every read and write happens inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * Only the map removal is locked; unregister runs after the lock is released. An unknown tag
     * gives null, so nothing happens.
     */
    override fun forget(tag: String) {
        (synchronized(this) { observers.remove(tag) })?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // The check and the insert share one locked block, so two register calls with the same tag
        // cannot both add an observer; the second throws AssertionError.
        val observer = synchronized(this) {
            if (observers.contains(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(tag, model, reader, translations, eventsLoop).also { observers[tag] = it }
        }
        // The observer is already in the map before it starts receiving states, so a forget for
        // this tag can find it.
        observer.register()
    }

    class ReaderStateObserver(
        tag: String,
        private val readerModel: ReaderModel,
        private val reader: Reader,
        private val translations: Translations,
        private val eventsLoop: EventsLoop
    ) {
        /**
         * Used both to schedule and to cancel, so a disconnect or sleep can cancel this reader's
         * pending shown-message task.
         */
        private val taskTag = "completed_message_$tag"

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Any other state is ignored.
                when (state) {
                    is ReaderState.Disconnected, is ReaderState.Sleeping -> onDisconnected()
                    is TransactionReaderStates.Approved -> onTransactionApproved(state)
                    is TransactionApprovedMessageState.ShowingApprovedMessage -> onShowingApprovedMessage(state)
                }
            }
        }

        fun register() {
            // States are delivered through eventsLoop, the same loop that runs the scheduled
            // shown-message task.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        private fun onDisconnected() {
            eventsLoop.cancel(taskTag)
        }

        private fun onShowingApprovedMessage(state: TransactionApprovedMessageState.ShowingApprovedMessage) {
            // How long the approved message stays on screen depends on the reader model
            val delay = when (readerModel) {
                // For example, a DatecsV3 reader sends SetApprovedMessageShown with the
                // transaction id 2000 ms after ShowingApprovedMessage. Models not listed wait 1500
                // ms.
                ReaderModel.DatecsTouchV1 -> 2500L
                ReaderModel.DatecsV3 -> 2000L
                else -> 1500L
            }
            eventsLoop.schedule(taskTag, delay, TimeUnit.MILLISECONDS) {
                reader.command(TransactionApprovedMessageCommand.SetApprovedMessageShown(state.transaction.id))
            }
        }

        private fun onTransactionApproved(state: TransactionReaderStates.Approved) {
            // Detached transactions skip the message entirely and are completed right away.
            if (state.isDetachedFromReader) {
                reader.command(TransactionReaderCommands.Complete(state.transaction.id))
                return
            }

            when {
                // Contactless payments on any model, and any payment on DatecsTouchV1, get the
                // same no-card approved text with the Approved prompt. Every other case marks the
                // message as shown without displaying it.
                state.transactionConfig.method == PaymentMethod.Contactless -> {
                    val value = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.reader_display_purchase_approved_no_card
                    )
                    reader.command(
                        TransactionApprovedMessageCommand.ShowApprovedMessage(
                            state.transaction.id,
                            value,
                            ReaderPrompt.Approved
                        )
                    )
                }
                readerModel == ReaderModel.DatecsTouchV1 -> {
                    val value = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.reader_display_purchase_approved_no_card
                    )
                    reader.command(
                        TransactionApprovedMessageCommand.ShowApprovedMessage(
                            state.transaction.id,
                            value,
                            ReaderPrompt.Approved
                        )
                    )
                }
                else -> reader.command(TransactionApprovedMessageCommand.SetApprovedMessageShown(state.transaction.id))
            }
        }
    }
}
