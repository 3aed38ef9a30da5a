/*
 * Watches the state of each registered reader and answers its two update-descriptor states. On the
 * first state it checks the configuration, then ends with UpToDate, fails, or starts a batch of
 * SOFTWARE_UPDATE commands. On each batch state it runs the next command until every command has a
 * result. It then ends with a Preparing status that carries the results and an update context. The
 * observer map is guarded by the instance lock, while the observers are called on the events loop.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader

/**
 * When the configuration says an update is available, runs the configuration's SOFTWARE_UPDATE
 * commands on the reader one at a time; their answers, with RESET_DEVICE as the command that ends
 * the update, are what the software updater later sends to the backend.
 */
internal class DatecsUpdateDescriptorsFetcherImpl(
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val debugger: UpdateDebugger
) : DatecsUpdateDescriptorsFetcher {
    /**
     * Keyed by tag; it keeps the reader too, so forget can detach the observer from the right
     * state.
     */
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Any other state is ignored.
                when (state) {
                    is DatecsReader.State.FetchUpdateDescriptors -> onFetch(reader, state)
                    is DatecsReader.State.FetchUpdateDescriptorsBatch -> onBatch(reader, state)
                }
            }
        }
        // The duplicate check and the insert share one lock, so two registrations for the same tag
        // cannot both pass.
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = reader to observer
        }
        // This is added after the map entry and outside the lock; onNext then runs on eventsLoop.
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(tag: String) {
        // An unknown tag does nothing; the removal happens under the lock, and the observer is
        // detached outside it.
        val (reader, observer) = synchronized(this) { observers.remove(tag) } ?: return
        reader.state.removeObserver(observer)
    }

    private fun onFetch(reader: Reader, state: DatecsReader.State.FetchUpdateDescriptors) {
        val configuration = state.configuration
        // Any softwareUpdate value other than Available or Necessary counts as up to date.
        if (configuration.softwareUpdate != ReaderSoftwareUpdate.Available &&
            configuration.softwareUpdate != ReaderSoftwareUpdate.Necessary
        ) {
            debugger.onStatus(state.info, ReaderUpdateStatus.UpToDate)
            reader.command(DatecsUpdateDescriptorsFetcher.Command.Done(ReaderUpdateStatus.UpToDate))
            return
        }
        val commands = configuration.namedCommands[SOFTWARE_UPDATE]?.commands
        // SOFTWARE_UPDATE is checked first, so when both groups are missing the error is
        // EmptySoftwareUpdateCommand. RESET_DEVICE must be present because onBatch later takes its
        // first command.
        val error = when {
            commands.isNullOrEmpty() -> ReaderConfigurator.Error.EmptySoftwareUpdateCommand
            configuration.namedCommands[RESET_DEVICE]?.commands.isNullOrEmpty() -> ReaderConfigurator.Error.EmptyResetDeviceCommand
            else -> null
        }
        if (error != null) {
            val message = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
            reader.command(DatecsUpdateDescriptorsFetcher.Command.Failed(error, message))
        } else {
            // requireNotNull cannot fail here, since a null or empty list already gave an error
            // above.
            reader.command(DatecsUpdateDescriptorsFetcher.Command.Batch(SOFTWARE_UPDATE, requireNotNull(commands)))
        }
    }

    /**
     * The count of results is the index of the next command to run.
     */
    private fun onBatch(reader: Reader, state: DatecsReader.State.FetchUpdateDescriptorsBatch) {
        val index = state.results.size
        // For example, with 3 commands and 1 result, command 1 runs next; once there are 3
        // results, the batch ends.
        if (index < state.commands.size) {
            reader.command(DatecsUpdateDescriptorsFetcher.Command.RunCommand(state.commands[index].builder()))
            return
        }
        // getValue and first() rely on the RESET_DEVICE check made in onFetch.
        val context = DatecsSoftwareUpdater.UpdateContext(
            session = state.configuration.timestamp,
            context = state.context,
            finalizeCommand = state.configuration.namedCommands.getValue(RESET_DEVICE).commands.first(),
            networkClient = networkModule.createNetworkClient(Service.CardPayment, Scope.Payment)
        )
        // Preparing keeps all the batch results, in order, for the software updater.
        val status = DatecsSoftwareUpdater.Status.Preparing(state.results, context)
        debugger.onStatus(state.info, status)
        reader.command(DatecsUpdateDescriptorsFetcher.Command.Done(status))
    }

    /**
     * These are keys into configuration.namedCommands.
     */
    private companion object {
        const val SOFTWARE_UPDATE = "SOFTWARE_UPDATE"
        const val RESET_DEVICE = "RESET_DEVICE"
    }
}
