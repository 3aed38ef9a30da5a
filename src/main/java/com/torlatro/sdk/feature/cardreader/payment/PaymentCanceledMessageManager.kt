/*
 * Watches each registered reader's state and, when a transaction reaches Declined, commands that
 * reader to show a translated purchase-canceled message with the Hello prompt. register builds one
 * observer per tag and subscribes it on the events loop; forget drops the tag and unsubscribes it.
 * The tag map is guarded by the manager's monitor, while subscribing and unsubscribing on the
 * reader happen outside the lock.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import java.util.UUID

/**
 * Command to show that the payment was canceled, on the reader, for the given transaction.
 */
internal sealed class PaymentCanceledMessageCommand : ReaderCommand {
    class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String, val readerPrompt: ReaderPrompt) : PaymentCanceledMessageCommand() {
        override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
    }
}

/**
 * One observer per reader tag. Once the reader has declined a transaction, it shows the canceled
 * message on the reader.
 */
internal class PaymentCanceledMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    /**
     * Maps tag to observer; a tag may be registered only once until it is forgotten.
     */
    private val observers = linkedMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // Only the map removal runs under the lock, and the unsubscribe follows it; forgetting an
        // unknown tag does nothing.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            // A second register for the same tag without forget in between throws before a new
            // observer is built, so this manager never holds two observers for one tag.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(reader, translations).also { observers[tag] = it }
        }
        reader.state.addObserver(observer.readerStateObserver, eventsLoop)
    }

    class ReaderStateObserver(private val reader: Reader, private val translations: Translations) {
        val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Every other state is ignored, and the message is translated in the account's
                // locale anew at each decline.
                if (state is TransactionReaderStates.Declined) {
                    val message = translations.translate(LocaleSource.Account, R.string.purchase_canceled)
                    // The command carries the declined transaction's id, so the reader can tie the
                    // message to that transaction.
                    reader.command(PaymentCanceledMessageCommand.ShowPaymentCanceledMessage(state.transaction.id, message, ReaderPrompt.Hello))
                }
            }
        }

        fun unregister() = reader.state.removeObserver(readerStateObserver)
    }
}
