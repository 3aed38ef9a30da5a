/*
 * Restarts a Datecs reader's software update after it fails: at once when online, or after 15
 * seconds when not. DatecsSoftwareUpdaterStarter keeps one observer per tag for DatecsV1, DatecsV2
 * and DatecsTouchV1 readers, with register and forget working under a lock in the same way as the
 * updater. Each observer listens to both the network state and the reader state and keeps the
 * latest of each in a MutableState. A change in either one passes the current pair to
 * onStateChanged.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.Network
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import java.util.concurrent.TimeUnit

class DatecsSoftwareUpdaterStarter(
    private val network: Network,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        if (model != ReaderModel.DatecsV1 && model != ReaderModel.DatecsV2
                && model != ReaderModel.DatecsTouchV1
        ) return
        synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(
                tag, reader, network, eventsLoop
            ).also { observers[tag] = it }
        }.register()
    }

    internal class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val network: Network,
        private val eventsLoop: EventsLoop,
    ) {
        /**
         * The task name includes the tag, so each reader cancels only its own pending restart.
         */
        private val restartTask = "RESTART_UPDATE_TASK_$tag"

        /**
         * Connectivity is assumed at the start, so a failure reported before any network event
         * restarts at once.
         */
        val networkState = MutableState.create<NetworkState>(NetworkState.HasInternetConnection)

        val readerState = MutableState.create<ReaderFailedState>(ReaderFailedState.NotFailed)



        internal sealed class NetworkState {
            object HasInternetConnection : NetworkState()
            object HasNoInternetConnection : NetworkState()
        }

        /**
         * A not-failed state does nothing and leaves any pending restart scheduled. Every event
         * from either source while the reader state is Failed runs this again. For example, a
         * failure while offline schedules a restart in 15 s; if the connection returns 5 s later,
         * the network event cancels that task and restarts at once.
         */
        fun onStateChanged(
            readerState: ReaderFailedState,
            networkState: NetworkState
        ) {
            if (readerState is ReaderFailedState.Failed) {
                // Cancelling first keeps at most one delayed restart pending per reader.
                eventsLoop.cancel(restartTask)
                if (networkState is NetworkState.HasInternetConnection) {
                    reader.command(DatecsSoftwareUpdater.Command.Restart)
                } else {
                    eventsLoop.schedule(restartTask, 15, TimeUnit.SECONDS) {
                        reader.command(DatecsSoftwareUpdater.Command.Restart)
                    }
                }
            }
        }

        fun register() {
            network.state.addObserver(networkObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            network.state.removeObserver(networkObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // The network value is only read here and returned unchanged; the reader flag is
                // set inside before the pair is handled.
                networkState.update { current ->
                    val failedState = if (state is DatecsReader.State.UpdateFailed) {
                        ReaderFailedState.Failed
                    } else {
                        ReaderFailedState.NotFailed
                    }
                    readerState.update { failedState }
                    onStateChanged(failedState, current)
                    current
                }
            }
        }

        private val networkObserver = object : StateObserver<Network.State> {
            override fun onNext(state: Network.State) {
                // The reader flag is only read here and returned unchanged, while the network
                // value is replaced.
                readerState.update { current ->
                    val newNetworkState = if (state is Network.State.Connected) {
                        NetworkState.HasInternetConnection
                    } else {
                        NetworkState.HasNoInternetConnection
                    }
                    networkState.update { newNetworkState }
                    onStateChanged(current, newNetworkState)
                    current
                }
            }
        }

        internal sealed class ReaderFailedState {
            object Failed : ReaderFailedState()
            object NotFailed : ReaderFailedState()
        }
    }
}
