/*
 * Finishes a transaction once the card is removed, for each registered reader. Each observer
 * reacts to CardIsRemoved either by completing at once (DatecsV3) or by showing a translated
 * thank-you message. In the second case it completes two seconds after that message is shown, and
 * a disconnect or sleep cancels the pending completion. Registration and forgetting keep one
 * observer per tag under the manager lock.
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
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource

import java.util.concurrent.TimeUnit

class ThankYouMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    /**
     * One observer per reader tag, accessed only inside synchronized(this).
     */
    private val observers = linkedMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        val observer: ReaderStateObserver? = synchronized(this) {
            observers.remove(tag)
        }

        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {

        val observer: ReaderStateObserver = synchronized(this) {

            // A duplicate tag throws AssertionError; forget must be called before registering the
            // tag again.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(tag, reader, translations, eventsLoop).also { observers[tag] = it }
        }

        observer.register()
    }

    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val translations: Translations,
        private val eventsLoop: EventsLoop,
    ) {
        /**
         * Shared by the scheduled completion and its cancellation, so onDisconnected only cancels
         * this reader's task.
         */
        private val taskTag = "thankyou_message_$tag"

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is ReaderState.Disconnected,
                    is ReaderState.Sleeping -> onDisconnected()
                    is RemoveCardState.CardIsRemoved -> onCardIsRemoved(state)
                    is ThankYouMessageState.ThankYouMessageShown -> onShowingThankYouMessage(state)
                }
            }
        }

        private fun onCardIsRemoved(state: RemoveCardState.CardIsRemoved) {
            when (state.info.model) {
                // DatecsV3 skips the thank-you message and completes the transaction immediately.
                ReaderModel.DatecsV3 -> reader.command(TransactionReaderCommands.Complete(state.transaction.id))
                else -> {
                    val translatedMessage = translations.translate(LocaleSource.Account, R.string.reader_receipt_thank_you)
                    reader.command(ThankYouMessageCommand.ShowThankYouMessage(state.transaction.id, translatedMessage, ReaderPrompt.ThankYou))
                }
            }
        }

        private fun onDisconnected() {
            // Cancels the task under taskTag, so a Complete scheduled by onShowingThankYouMessage
            // does not fire if the reader disconnects or sleeps first.
            eventsLoop.cancel(taskTag)
        }

        private fun onShowingThankYouMessage(state: ThankYouMessageState.ThankYouMessageShown) {
            // The transaction completes two seconds after the thank-you message is reported shown.
            eventsLoop.schedule(taskTag, 2, TimeUnit.SECONDS) {
                reader.command(TransactionReaderCommands.Complete(state.transaction.id))
            }
        }

        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

    }
}
