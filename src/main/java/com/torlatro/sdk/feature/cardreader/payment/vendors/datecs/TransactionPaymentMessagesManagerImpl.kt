/*
 * Watches every registered reader for MessageFromReader states and answers each one with
 * ContinueTransaction, carrying the transaction mutated with the matching CardEntryStatus. Readers
 * are kept by tag together with their observer, so forget can detach the same observer that
 * register added. States reach the observer through the events loop given at construction.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Turns a message of the reader (insert the card, use another card, confirm on the phone) into the
 * transaction's card entry status, so the screens can tell the cardholder, and lets the reader go on.
 */
internal class TransactionPaymentMessagesManagerImpl(private val loop: EventsLoop) : TransactionPaymentMessagesManager {

    /**
     * Each tag maps to its reader and observer as a pair, so one removal under the lock gives both
     * back.
     */
    private val observers = linkedMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun forget(tag: String) {
        synchronized(this) { observers.remove(tag) }?.let { (reader, observer) -> reader.state.removeObserver(observer) }
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                if (state is TransactionPaymentMessagesManager.State.MessageFromReader) {
                    // The when has no else branch, so a new MessageType does not compile until it
                    // is mapped here; for example, InsertCard becomes PresentChip.
                    val status = when (state.message) {
                        TransactionPaymentMessagesManager.MessageType.InsertCard -> CardEntryStatus.PresentChip
                        TransactionPaymentMessagesManager.MessageType.UseAnotherCard -> CardEntryStatus.TryAnotherCard
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired -> CardEntryStatus.OnDeviceCVMRequired
                    }
                    // The mutated transaction, carrying the new status, is what the reader
                    // continues with.
                    reader.command(TransactionPaymentMessagesManager.Command.ContinueTransaction(state.transaction.mutate(status)))
                }
            }
        }
        synchronized(this) {
            // A second register for the same tag throws AssertionError.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = reader to observer
        }
        reader.state.addObserver(observer, loop)
    }
}
