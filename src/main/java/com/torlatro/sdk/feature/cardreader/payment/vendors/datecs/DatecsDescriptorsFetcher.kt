/*
 * Drives the descriptors fetch of a Datecs transaction as a loop between reader states and reader
 * commands. When a reader reaches HasFinalAmount, the fetcher looks up the FETCH_DESCRIPTORS named
 * command and sends either Failed or SetBatch. Each Batch state the reader then reports is
 * answered with RunCommand for the next command, until there are as many results as commands and
 * SetHasDescriptors hands them back.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Reader states while the descriptors of a transaction are fetched.
 */
internal interface DatecsDescriptorsFetcherStates : TransactionReaderStates {
    /**
     * The batch of commands and the results so far.
     */
    interface Batch : DatecsDescriptorsFetcherStates {
        val commands: List<ParametrisedCommand>
        /**
         * Holds one result per command already run, in command order, so its size is the position
         * in commands.
         */
        val results: List<ByteArray>
    }

    /**
     * The transaction was canceled while a command was running.
     */
    interface Canceled : DatecsDescriptorsFetcherStates {
        val reason: TransactionFailureReason
    }
}

internal sealed class DatecsDescriptorsFetcherCommands : ReaderCommand {
    class SetBatch(val commands: List<ParametrisedCommand>) : DatecsDescriptorsFetcherCommands() {
        override fun toString() = "Descriptors.SetBatch"
    }

    class RunCommand(val command: ParametrisedCommand.Builder) : DatecsDescriptorsFetcherCommands() {
        override fun toString() = "Descriptors.RunCommand"
    }

    class SetHasDescriptors(val descriptors: List<ByteArray>) : DatecsDescriptorsFetcherCommands() {
        override fun toString() = "Descriptors.SetHasDescriptors"
    }

    class Failed(val reason: TransactionFailureReason) : DatecsDescriptorsFetcherCommands() {
        override fun toString() = "Descriptors.Failed"
    }
}

/**
 * Once the amount of a transaction is final, runs the reader configuration's descriptors command
 * batch on the reader one command at a time, and hands the results back as the transaction's
 * descriptors.
 */
internal class DatecsDescriptorsFetcher(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    /**
     * Both maps are keyed by tag and guarded by this; observers holds the StateObserver so that
     * forget can detach exactly the one added in register.
     */
    private val observers = linkedMapOf<String, StateObserver<ReaderState>>()
    private val readers = linkedMapOf<String, Reader>()

    override fun forget(tag: String) {
        // Because the observer is removed first, a second forget for the same tag, or a forget for
        // an unknown tag, returns here without touching readers.
        val observer = synchronized(this) { observers.remove(tag) } ?: return
        // removeObserver runs outside the lock, so the reader's state code never runs while this
        // object is locked.
        synchronized(this) { readers.remove(tag) }?.state?.removeObserver(observer)
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is DatecsDescriptorsFetcherStates.Batch -> onBatch(reader, state)
                    is TransactionReaderStates.HasFinalAmount -> onHasFinalAmount(reader, state)
                }
            }
        }
        synchronized(this) {
            // Registering a tag twice fails fast with AssertionError rather than leaving two
            // observers on one reader.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = observer
            readers[tag] = reader
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    private fun onHasFinalAmount(reader: Reader, state: TransactionReaderStates.HasFinalAmount) {
        // This is null when the configuration has no FETCH_DESCRIPTORS entry; both null and an
        // empty list end the transaction with CantFetchDescriptors.
        val commands = state.configuration.namedCommands[NAMED_COMMAND]?.commands
        if (commands.isNullOrEmpty()) {
            reader.command(DatecsDescriptorsFetcherCommands.Failed(TransactionFailureReason.CantFetchDescriptors(translations)))
        } else {
            reader.command(DatecsDescriptorsFetcherCommands.SetBatch(commands))
        }
    }

    private fun onBatch(reader: Reader, state: DatecsDescriptorsFetcherStates.Batch) {
        // The count of results is the index of the next command to run.
        val index = state.results.size
        // For example, with three commands and one result the index is 1, so the second command
        // runs; once there are three results, the batch is done.
        if (index < state.commands.size) {
            reader.command(DatecsDescriptorsFetcherCommands.RunCommand(state.commands[index].builder()))
        } else {
            // Results are handed over in the same order as the commands that produced them.
            reader.command(DatecsDescriptorsFetcherCommands.SetHasDescriptors(state.results))
        }
    }

    private companion object {
        /**
         * Key into the reader configuration's namedCommands map.
         */
        const val NAMED_COMMAND = "FETCH_DESCRIPTORS"
    }
}
