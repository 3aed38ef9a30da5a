/*
 * Drives each registered reader from an approved payment to a card-removed state by watching its
 * reader states and replying with RemoveCardCommand values. The manager keeps one
 * ReaderStateObserver per tag: register creates and subscribes it, and forget removes and
 * unsubscribes it. An approved chip payment asks for card status, and any other method is marked
 * removed at once. A card that is still inserted gets a translated remove-card message until a
 * later state shows it gone. Approvals with tip wait two seconds on the events loop before
 * replying.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource

import java.util.concurrent.TimeUnit

class RemoveCardMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    /**
     * Keyed by reader tag, with at most one observer per tag; it is read and written only inside
     * synchronized(this).
     */
    private val observers = linkedMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The entry is removed under the lock but unregistered after the lock is released, so the
        // lock is not held while calling into the reader's state; an unknown tag does nothing.
        val observer: ReaderStateObserver? = synchronized(this) {
            observers.remove(tag)
        }

        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer: ReaderStateObserver = synchronized(this) {

            // A second register for the same tag without a forget in between throws AssertionError
            // and leaves the existing observer in place.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(tag, reader, translations, eventsLoop).also { observers[tag] = it }
        }

        // Subscription happens after the map entry is stored and outside the lock.
        observer.register(eventsLoop)
    }

    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val translations: Translations,
        private val eventsLoop: EventsLoop,
    ) {
        /**
         * Per-reader tag for the delayed tip task, e.g. tag "a" gives "remove_card_message_a".
         */
        private val taskTag = "remove_card_message_$tag"

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // States matching none of these types are ignored, and the first matching branch
                // wins.
                when(state) {
                    is RemoveCardState.ShownRemoveCardApprovedWithTip -> onShownRemoveCardApprovedWithTip(state)
                    is TransactionApprovedMessageState.ApprovedMessageShown -> onApprovedMessageShown(state)
                    is RemoveCardState.CardStatus -> onCardStatus(state)
                    is RemoveCardState.RemoveCardMessageShown -> onRemoveCardMessageShown(state)
                }
            }
        }

        private fun onApprovedMessageShown(state: TransactionApprovedMessageState.ApprovedMessageShown) {
            // A state that is also a RemoveCardState.WaitingCardStatus returns without sending a
            // command.
            when (state) {
                is RemoveCardState.WaitingCardStatus -> return
                else -> {
                    // Chip payments query card presence first; any other method is marked removed
                    // at once.
                    if (state.transactionConfig.method == PaymentMethod.Chip) {
                        reader.command(RemoveCardCommand.GetCardStatus(state.transaction.id))
                    } else {
                        reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
                    }
                }
            }
        }

        private fun onCardStatus(result: RemoveCardState.CardStatus) {
            when (result.stats.cardPresenceState) {
                CardPresenceState.CardInserted -> {
                    val translatedMessage = translations.translate(LocaleSource.Account, R.string.reader_display_purchase_approved)
                    reader.command(RemoveCardCommand.ShowRemoveCardMessage(result.transaction.id, translatedMessage, ReaderPrompt.ApprovedRemoveCard))
                }
                else -> reader.command(RemoveCardCommand.SetCardIsRemoved(result.transaction.id))
            }
        }

        private fun onRemoveCardMessageShown(state: RemoveCardState.RemoveCardMessageShown) {
            when (state.stats.cardPresenceState) {
                // If the card is still inserted, no command is sent, so the message stays until a
                // later state reports the card gone.
                CardPresenceState.CardInserted -> return
                else -> reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
            }
        }

        private fun onShownRemoveCardApprovedWithTip(state: RemoveCardState.ShownRemoveCardApprovedWithTip) {
            // After the delay, the card presence checked is the one carried by this state, not a
            // fresh reading.
            eventsLoop.schedule(taskTag, 2, TimeUnit.SECONDS) {
                when (state.stats.cardPresenceState) {
                    CardPresenceState.CardInserted -> {
                        val translatedMessage = translations.translate(LocaleSource.Account, R.string.reader_display_purchase_approved)
                        reader.command(RemoveCardCommand.ShowRemoveCardMessage(state.transaction.id, translatedMessage, ReaderPrompt.ApprovedRemoveCard))
                    }
                    else -> reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

    }
}
