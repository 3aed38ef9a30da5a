/*
 * Runs software updates for Datecs readers by reacting to the update states a reader publishes and
 * answering each one with a reader command. DatecsSoftwareUpdaterImpl keeps one
 * ReaderStateObserver per tag and attaches it to that reader's state. On UpdateStarted the
 * observer either fetches an update plan from the server or reuses one stored for the same
 * session. On each UpdateBatch it runs the next pending command, and once every command has a
 * result it asks the reader to reboot with the finalize command. During the reboot it arms a
 * timeout and reports the results, and on UpdateApplying it asks the reader to reconnect.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.storage.Update
import com.torlatro.sdk.feature.cardreader.readers.storage.UpdateStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.concurrent.TimeUnit

internal class DatecsSoftwareUpdaterImpl(
    private val storage: UpdateStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by reader tag and only touched inside synchronized(this) in register and forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // Only the map removal holds the lock; unregister runs after the lock is released. An
        // unknown tag gives null, so nothing happens.
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only these four Datecs models get an observer. Other models are ignored, so a later
        // forget for their tag finds nothing.
        if (model != ReaderModel.DatecsV3 && model != ReaderModel.DatecsV1
                && model != ReaderModel.DatecsV2 && model != ReaderModel.DatecsTouchV1
        ) return
        synchronized(this) {
            // A tag can be registered only once. Replacing the observer would leave the first one
            // still attached to its reader.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            // The observer is created and stored under the lock, and its register() is called on
            // the returned value after the lock is left.
            ReaderStateObserver(
                tag, reader, storage,
                networkModule, appInfo, platformInfo, locationInfo, eventsLoop
            ).also { observers[tag] = it }
        }.register()
    }

    internal class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val storage: UpdateStorage,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platformInfo: PlatformInfo,
        private val locationInfo: LocationInfo,
        private val eventsLoop: EventsLoop
    ) {

        private val logger: Log = Log.readerUpdater.get(tag)
        /**
         * The tag suffix keeps each reader's timers separate when several readers share one events
         * loop.
         */
        private val rebootTask = REBOOT_TIMEOUT_TASK + tag
        private val batchDelayTask = DELAY_TIMEOUT_TASK + tag


        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Any other reader state is ignored.
                when (state) {
                    is DatecsReader.State.UpdateStarted -> onStarted(state)

                    is DatecsReader.State.UpdateBatch -> onBatch(state)

                    is DatecsReader.State.UpdateRebooting -> onRebooting(state)

                    is DatecsReader.State.UpdateApplying -> onApplying(state)
                }

            }
        }


        private fun onApplying(state: DatecsReader.State.UpdateApplying) {
            reader.command(DatecsSoftwareUpdater.Command.Reconnect)

        }

        private fun onBatch(state: DatecsReader.State.UpdateBatch) {
            val status = state.stats.updateStatus
            if (status !is DatecsSoftwareUpdater.Status.InProgress) {
                throw AssertionError("Not expected status [$status] for current state $state")
            }
            // The count of recorded results is the index of the next command. With 3 commands and
            // 1 result, commands[1] runs next; with 3 results, the finalize branch is taken.
            val commandIndex = status.results.size
            if (commandIndex < status.commands.size) {
                //Launch regular command
                val command = status.commands[commandIndex]
                // Every command is cast to ParametrisedCommand; any other type throws
                // ClassCastException on the events loop.
                val readerCommand = (command as ParametrisedCommand).builder()

                if (state.info.model == ReaderModel.DatecsV2) {
                    //DatecsV2 runs the next command after a short delay
                    eventsLoop.cancel(batchDelayTask)
                    eventsLoop.schedule(
                        batchDelayTask,
                        DELAY_TIMEOUT_MS,
                        TimeUnit.MILLISECONDS
                    ) { reader.command(DatecsSoftwareUpdater.Command.RunCommand(readerCommand)) }
                } else {
                    reader.command(DatecsSoftwareUpdater.Command.RunCommand(readerCommand))
                }
            } else {
                //Launch finalize command
                val builder = status.context.finalizeCommand.builder()
                reader.command(DatecsSoftwareUpdater.Command.SetRebooting(builder))
            }
        }

        private fun onInProgress() {
            //Update already in progress, continue with the next batch.
            reader.command(DatecsSoftwareUpdater.Command.SetBatch)
        }

        private fun onPreparing(
            state: DatecsReader.State.UpdateStarted,
            status: DatecsSoftwareUpdater.Status.Preparing,
        ) {
            // The session string is the cache key, compared with the hash of the update stored for
            // this tag.
            val hash = status.context.session.toString()
            val update = storage.get(tag)
            if (update == null || update.hash != hash) {
                // With no connection the update fails at once with NetworkError, and no request is
                // built.
                if (networkModule.connection is Connection.Disconnected) {
                    reader.command(DatecsSoftwareUpdater.Command.SetFailed(UpdateReaderError.NetworkError))
                    return
                }

                val request = UpdateRequest.Factory.create(
                    appInfo,
                    platformInfo,
                    locationInfo.lastKnown
                ).run {
                    // The request carries the reader's responses gathered while preparing, plus
                    // the reader serial.
                    context(status.context.context)
                        .responses(status.responses)
                        .protocolState("RESPONSE_FROM_READER")
                        .serial(state.info.serial)
                }

                // The hash is handed to the callback. On success the update is stored and
                // restarted; on failure the reader is set failed.
                val handler = FetchCallback(logger, ::onRequestSucceed, ::onRequestFailed, hash)
                sendRequest(status.context.networkClient, request, handler)
            } else {
                //Have a cached version in storage. Proceed update.
                val updateContext = DatecsSoftwareUpdater.UpdateContext(
                    status.context.session,
                    update.context,
                    status.context.finalizeCommand,
                    status.context.networkClient
                )
                reader.command(
                    DatecsSoftwareUpdater.Command.SetInProgress(
                        update.commands,
                        updateContext
                    )
                )
            }
        }

        private fun onRebooting(state: DatecsReader.State.UpdateRebooting) {
            val status = state.stats.updateStatus

            if (status !is DatecsSoftwareUpdater.Status.InProgress) {
                throw AssertionError("Not expected status [$status] for current state $state")
            }

            //Set timeout to limit reboot time
            eventsLoop.schedule(rebootTask, REBOOT_TIMEOUT_SEC, TimeUnit.SECONDS) {
                reader.command(DatecsSoftwareUpdater.Command.RebootTimeout)
            }

            // When offline the report is skipped, but the reboot still goes ahead.
            if (networkModule.connection is Connection.Disconnected) {
                return
            }
            // Unlike onPreparing, this request sends status.results, the outcomes of the batch
            // commands.
            val request = UpdateRequest.Factory.create(appInfo, platformInfo, locationInfo.lastKnown).run {
                    context(status.context.context)
                        .responses(status.results)
                        .protocolState("RESPONSE_FROM_READER")
                        .serial(state.info.serial)
                }

            // ReportCallback gets only the logger, so the report's outcome issues no reader
            // command here.
            val handler = ReportCallback(logger)
            sendRequest(status.context.networkClient, request, handler)
        }

        fun onRequestFailed(error: UpdateReaderError) {
            reader.command(DatecsSoftwareUpdater.Command.SetFailed(error))
        }

        /**
         * The update is stored before Restart, so the next UpdateStarted can take the cached
         * branch of onPreparing when the stored hash matches the session.
         */
        fun onRequestSucceed(update: Update) {
            storage.store(tag, update)
            reader.command(DatecsSoftwareUpdater.Command.Restart)
        }


        private fun onStarted(state: DatecsReader.State.UpdateStarted) {
            val status = state.stats.updateStatus
            // At start, only Preparing and InProgress are valid. Any other status throws
            // AssertionError inside the observer callback.
            when (status) {
                is DatecsSoftwareUpdater.Status.Preparing -> onPreparing(state, status)
                is DatecsSoftwareUpdater.Status.InProgress -> onInProgress()
                else -> throw AssertionError("Not expected status [$status] for current state $state")
            }
        }

        /**
         * Every request goes to the same relative path through the client carried in the update
         * context.
         */
        private fun sendRequest(
            client: NetworkClient,
            requestBody: UpdateRequest,
            callback: NetworkClient.Callback
        ) = client.request(URL_DATECS_PAYMENT_UPDATE, requestBody.build(), callback)


        fun register() {
            // Callbacks are delivered through eventsLoop, the same loop that runs the reboot and
            // batch-delay timers.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
