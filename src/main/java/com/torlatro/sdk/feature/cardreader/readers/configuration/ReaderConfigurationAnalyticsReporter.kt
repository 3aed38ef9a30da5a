/*
 * Turns each reader's configuration progress into analytics events. register attaches one
 * ReaderConfigurationStateObserver per tag to the reader's state stream on the given EventsLoop,
 * and forget detaches it. Each observer reduces incoming Configuring and Configured reader states
 * into its own State value, and the mutate callback compares the old and new values. Only three
 * transitions are reported: Initial to Started, Started to Failed, and Started to Finished. The
 * Started state carries the session id and start time, which the later events reuse for
 * correlation and duration.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter.State.Initial
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter.State.ReaderConfigurationFailed
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter.State.ReaderConfigurationFinished
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter.State.ReaderConfigurationStarted
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator.State.Failed
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator.State.Started as ConfigurationStarted
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.toAnalyticsConnectionType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformClock
import java.util.UUID
import org.json.JSONObject

/**
 * DOMAIN, SUBDOMAIN and PAGE fill the first three fields of every Gdp.Event sent from this file,
 * and the action constant fills the fourth.
 */
private const val DOMAIN = "CardReader"

private const val SUBDOMAIN = "Configuration"

private const val PAGE = "Background"

private const val CONFIGURATION_STARTED = "Started"

private const val CONFIGURATION_FINISHED = "Finished"

private const val CONFIGURATION_FAILED = "Failed"

/**
 * Chunk size and duration are written only into the Failed and Finished payloads, never into the
 * Started payload.
 */
private const val KEY_CHUNK_SIZE = "chunkSize"

private const val KEY_READER_CONNECTION_TYPE = "readerConnectionType"

private const val KEY_SESSION_ID = "configurationSessionId"

private const val KEY_DURATION = "duration"

/**
 * Keeps one observer per registered tag, so each reader produces its own independent stream of
 * configuration events.
 */
internal class ReaderConfigurationAnalyticsReporter(
    private val configurator: ReaderConfigurator,
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
    private val clock: PlatformClock,
) : ReaderStateManager {
    /**
     * Must be read or written only inside synchronized(this), because register and forget may run
     * on different threads.
     */
    private val observers = mutableMapOf<String, ReaderConfigurationStateObserver>()

    /**
     * The map removal is locked, but unregister runs after the lock is released. An unknown tag
     * makes remove return null, so nothing is unregistered.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * A tag already in the map throws an AssertionError and leaves the existing observer
     * untouched. The new observer is stored under the lock, and its subscription to the reader
     * starts only after the lock is released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (tag in observers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            ReaderConfigurationStateObserver(configurator, reader, analytics, appInfo, clock).also {
                observers[tag] = it
            }
        }.register(eventsLoop)
    }

    /**
     * Owns the State for a single reader. It receives reader states through readerStateObserver
     * once register has been called.
     */
    internal class ReaderConfigurationStateObserver(
        private val configurator: ReaderConfigurator,
        private val reader: Reader,
        private val analytics: Analytics,
        private val appInfo: AppInfo,
        private val clock: PlatformClock,
    ) {
        /**
         * Every transition made by state.update is passed to mutate as an old/new pair, which is
         * where the events are sent.
         */
        private val state = MutableState.create<State>(Initial, ::mutate)

        /**
         * A Started reader state always opens a new session with a fresh UUID and stamps the
         * current timeSinceBoot. Failed keeps the current session id, and any other Configuring
         * state leaves the value unchanged.
         */
        fun reduce(current: State, readerState: ReaderState.Configuring) = when (readerState) {
            is ConfigurationStarted -> ReaderConfigurationStarted(
                UUID.randomUUID().toString(),
                readerState.info.serial,
                readerState.info.model.identifier(readerState.info.capabilities),
                appInfo.sdkVersion,
                clock.timeSinceBoot
            )
            is Failed ->
                ReaderConfigurationFailed(
                    current.sessionId,
                    readerState.info.serial,
                    readerState.info.model.identifier(readerState.info.capabilities),
                    readerState.error,
                    appInfo.sdkVersion,
                    configurator.chunkSize.value
                )
            else -> current
        }

        /**
         * Always produces Finished, whatever the current value, and carries the current session id
         * forward.
         */
        fun reduce(current: State, readerState: ReaderState.Configured): State =
            ReaderConfigurationFinished(
                current.sessionId,
                readerState.info.serial,
                readerState.info.model.identifier(readerState.info.capabilities),
                appInfo.sdkVersion,
                configurator.chunkSize.value
            )

        /**
         * Uses the same clock as the Started timestamp. For example, a start at 10_000 read at
         * 12_500 gives 2_500 in the clock's units.
         */
        private fun calculateDuration(started: ReaderConfigurationStarted) =
            clock.timeSinceBoot - started.elapsedRealTime

        private fun dispatch(action: String, payload: JSONObject) =
            analytics.dispatch(
                Gdp.Event(DOMAIN, SUBDOMAIN, PAGE, action, payload)
            )

        /**
         * Any transition outside the three pairs checked below sends nothing.
         */
        internal fun mutate(old: State, new: State) {
            // A Started event is sent only when leaving Initial. A later Started arriving after
            // Finished or Failed changes the state silently.
            if (old is Initial && new is ReaderConfigurationStarted) {
                val payload = JSONObject().apply {
                    put(KEY_SESSION_ID, new.sessionId)
                    put("serialNumber", new.serial)
                    put("readerType", new.readerType)
                    put("sdkVersionV2", new.sdkVersion)
                    // The connection type key is left out when the reader maps to no analytics
                    // connection type.
                    reader.toAnalyticsConnectionType()
                        ?.let { put(KEY_READER_CONNECTION_TYPE, it) }
                }
                dispatch(CONFIGURATION_STARTED, payload)
            }

            if (old is ReaderConfigurationStarted && new is ReaderConfigurationFailed) {
                val payload = JSONObject().apply {
                    put(KEY_SESSION_ID, new.sessionId)
                    put("serialNumber", new.serial)
                    put("readerType", new.readerType)
                    // The error is stored as its toString text, which for an enum is the
                    // constant's name.
                    put("error", new.error.toString())
                    put("sdkVersionV2", new.sdkVersion)
                    reader.toAnalyticsConnectionType()
                        ?.let { put(KEY_READER_CONNECTION_TYPE, it) }

                    new.chunkSize
                        ?.let { put(KEY_CHUNK_SIZE, it) }

                    // `old` is smart-cast to ReaderConfigurationStarted here, so its start time is
                    // available for the duration.
                    val duration = calculateDuration(old)
                    put(KEY_DURATION, duration)
                }
                dispatch(CONFIGURATION_FAILED, payload)
            }

            if (old is ReaderConfigurationStarted && new is ReaderConfigurationFinished) {
                val payload = JSONObject().apply {
                    put(KEY_SESSION_ID, new.sessionId)
                    put("serialNumber", new.serial)
                    put("readerType", new.readerType)
                    put("sdkVersionV2", new.sdkVersion)
                    reader.toAnalyticsConnectionType()
                        ?.let { put(KEY_READER_CONNECTION_TYPE, it) }

                    new.chunkSize
                        ?.let { put(KEY_CHUNK_SIZE, it) }

                    val duration = calculateDuration(old)
                    put(KEY_DURATION, duration)
                }
                dispatch(CONFIGURATION_FINISHED, payload)
            }
        }

        /**
         * Ignores every reader state except Configuring and Configured, so the current value and
         * its session survive other reader states.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(event: ReaderState) {
                // Reader states other than configuring/configured keep the current state
                state.update {
                    when (event) {
                        is ReaderState.Configuring -> reduce(it, event)

                        is ReaderState.Configured -> reduce(it, event)

                        else -> it
                    }
                }
            }
        }

        /**
         * Must be called before any events can arrive. The analytics reporter calls it on its
         * EventsLoop right after storing the observer.
         */
        fun register(eventsLoop: EventsLoop) =
            reader.state.addObserver(readerStateObserver, eventsLoop)

        fun unregister() =
            reader.state.removeObserver(readerStateObserver)
    }

    /**
     * Each variant exposes a sessionId, so Failed and Finished can inherit the id from whatever
     * state came before them.
     */
    internal interface State {
        val sessionId: String

        /**
         * As a singleton object, Initial generates its id once and shares it with every observer.
         * Failed or Finished reached directly from Initial carry this shared id.
         */
        object Initial : State {
            private val generatedSessionId = UUID.randomUUID().toString()

            override val sessionId: String
                get() = generatedSessionId
        }

        class ReaderConfigurationStarted(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val sdkVersion: String,
            val elapsedRealTime: Long
        ) : State {
            /**
             * Leaves out the session id and the start time.
             */
            override fun toString() = "ReaderConfigurationStarted(serial: $serial, readerType: $readerType, sdkVersion: $sdkVersion)"
        }

        class ReaderConfigurationFinished(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val sdkVersion: String,
            val chunkSize: Int?
        ) : State {
            override fun toString() = "ReaderConfigurationFinished(serial: $serial, readerType: $readerType, sdkVersion: $sdkVersion)"
        }

        class ReaderConfigurationFailed(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val error: ReaderConfigurator.Error,
            val sdkVersion: String,
            val chunkSize: Int?
        ) : State {
            override fun toString() = "ReaderConfigurationFailed(serial: $serial, readerType: $readerType, error: $error, sdkVersion: $sdkVersion)"
        }
    }
}
