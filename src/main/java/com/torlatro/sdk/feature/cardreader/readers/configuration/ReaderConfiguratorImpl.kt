/*
 * Configures card readers. Each registered reader gets an observer that watches the reader's state
 * and the user config, and answers each reader state with a command back to the reader. Depending
 * on the state, it reuses a stored configuration, relays command batches between the reader and
 * the backend, or stores the final configuration the backend returns. Each observer keeps a small
 * state in a MutableState: the user info and a session id set when configuration starts. Network
 * callbacks act only while their session still matches, so answers for a session that has since
 * ended are dropped.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import kotlinx.coroutines.flow.MutableStateFlow

import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.storage.ConfigurationStorage
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.IOException

internal class ReaderConfiguratorImpl(
    private val storage: ConfigurationStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val offlinePaymentManager: OfflinePaymentManager,
) : ReaderConfigurator {

    /**
     * Maps each tag to its observer. Every read and write of this map happens inside
     * synchronized(this) in register and forget.
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    /**
     * One flow is shared by every observer this configurator creates. Each user config update sets
     * it to 1900 for DatecsV3 readers and to null otherwise, so the last observer to see a user
     * config decides the value.
     */
    override val chunkSize: MutableStateFlow<Int?> = MutableStateFlow(null)

    override fun forget(tag: String) {
        // The entry is removed under the lock, but unregister runs after the lock is released. An
        // unknown tag makes remove return null and the safe call skips unregistering, so
        // forgetting a tag twice does nothing.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    /**
     * A duplicate tag throws AssertionError and leaves the existing observer registered. The
     * observer is built and stored under the lock, and subscribes to the events loop only after
     * the lock is released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer: ReaderStateObserver
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")

            observer = ReaderStateObserver(
                tag = tag,
                reader = reader,
                readerModel = model,
                storage = storage,
                networkModule = networkModule,
                appInfo = appInfo,
                platform = platform,
                locationInfo = locationInfo,
                userConfig = userConfig,
                translations = translations,
                configurationValidatorFactory = ConfigurationValidator.Companion::create,
                chunkSize = chunkSize,
                offlinePaymentManager = offlinePaymentManager
            )

            observers[tag] = observer
        }

        observer.register(eventsLoop)
    }


    /**
     * Holds the configuration conversation for one reader. Reader states and backend answers are
     * both folded through the same MutableState, so every reducer sees the latest user info and
     * session.
     */
    internal class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val readerModel: ReaderModel,
        private val storage: ConfigurationStorage,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
        private val translations: Translations,
        private val configurationValidatorFactory: (CardReaderInfo) -> ConfigurationValidator,
        private val chunkSize: MutableStateFlow<Int?>,
        private val responseParser: ResponseParser = ResponseParser.create(),
        private val offlinePaymentManager: OfflinePaymentManager
    ) {

        /**
         * The id and hash form part of the storage key for cached configurations. The currency is
         * sent with batch results.
         */
        class UserInfo(val id: String, val infoHash: String, val currency: CurrencyId)

        /**
         * A session of 0 means no configuration is running. Any other value is the boot-relative
         * time at which configuration started.
         */
        internal sealed class State(val userInfo: UserInfo?, val session: Long) {
            class UserSessionState(userInfo: UserInfo?, session: Long) : State(userInfo, session)
        }

        /**
         * The state starts with no user and no session until the first user config and reader
         * states arrive.
         */
        private val state: MutableState<State> = MutableState.create(State.UserSessionState(null, 0))

        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                // Each reader state is reduced inside state.update. The listed types each have
                // their own reducer, and any other state resets the session to 0. After that
                // reset, callbacks created for the old session no longer match and are ignored.
                state.update { current ->
                    when (readerState) {
                        is ReaderState.NotConfigured -> reduce(current, readerState)
                        is ReaderConfigurator.State.Started -> reduce(current, readerState)
                        is ReaderConfigurator.State.BatchResult -> reduce(current, readerState)
                        is ReaderConfigurator.State.Batch -> reduce(current, readerState)
                        is ReaderConfigurator.State.CommunicationFinished -> reduce(current, readerState)
                        else -> cleanupSession(current)
                    }
                }
            }
        }

        private fun reduce(current: State, readerState: ReaderState.NotConfigured): State {
            // Each start takes a new session id from the time since boot. For example, a start at
            // 120000 ties every request sent from this session to 120000 until another reader
            // state resets it.
            val session = platform.clock.timeSinceBoot
            val display = translations.translate(LocaleSource.Account, R.string.reader_display_reading_card)
            val networkClient = networkModule.createNetworkClient(Service.CardPayment, Scope.Payment)
            val configurationContext = ReaderConfigurator.ConfigurationContext(session, networkClient)
            // Start carries the display text and a context holding a new network client. The later
            // Started and BatchResult states carry a configurationContext whose client sendRequest
            // uses.
            reader.command(ReaderConfigurator.Command.Start(display, configurationContext))
            return State.UserSessionState(current.userInfo, session)
        }

        private fun reduce(current: State, readerState: ReaderConfigurator.State.Started): State {
            // Without a user, no stored configuration can be looked up and no currency can be
            // sent, so configuration fails with AuthRequired and the state stays as it is.
            if (current.userInfo == null) {
                val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, display))
                return current
            }

            // The lookup key is the tag, the user id, the info hash and 22. The store in the
            // CommunicationFinished reducer passes the same four values, so both must stay in
            // step.
            val configuration: ReaderConfiguration? = storage.get(
                tag,
                current.userInfo.id,
                current.userInfo.infoHash,
                22
            )

            //return cached configuration for some readers and if valid
            if (configuration != null &&
                readerState.info.model.canSkipConfiguration &&
                configuration.isUpToDate(platform.clock.currentWallTime, readerState.info.software)
            ) {
                // A stored configuration is reused only when three things hold: it exists, the
                // reader model allows skipping, and it is up to date for the current wall time and
                // the reader's software version.
                Log.readerConfigurator.d("Configuration is up to date. Skip backend request")
                reader.command(ReaderConfigurator.Command.SetDone(configuration))
                return current
            }

            // While offline, the offline payment manager decides whether the stored configuration
            // can still be used. If it can't, configuration fails with NetworkError instead of
            // calling the backend.
            if (networkModule.connection is Connection.Disconnected) {
                if (!offlinePaymentManager.shouldInvalidateReaderConfigurationCache(configuration, readerState.info)) {
                    reader.command(ReaderConfigurator.Command.SetDone(requireNotNull(configuration)))

                    return current
                }

                val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_network_error)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, display))

                return current
            }

            // A stored configuration may hold a command set under "CONFIGURATION" together with
            // its context. If both are present, those commands are replayed on the reader as a
            // batch, and no request is sent to the backend.
            val existingTransaction = configuration?.namedCommands?.get(KEY_CONFIGURATION)
            val configContext = existingTransaction?.context

            if (existingTransaction != null && configContext != null) {
                reader.command(ReaderConfigurator.Command.Batch(existingTransaction.commands, configContext))
            } else {
                // The first backend request identifies the reader by serial number and by a model
                // identifier derived from its capabilities. It carries protocol state
                // READY_TO_ISSUE_COMMAND and no reader responses.
                val request = ConfigRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                    .serial(readerState.info.serial)
                    .identifier(readerState.info.model.identifier(readerState.info.capabilities))
                    .protocolState("READY_TO_ISSUE_COMMAND")

                // The callback captures current.session, which is the session started in the
                // NotConfigured reducer, so a reply is processed only while that session is
                // current.
                sendRequest(
                    url = readerState.info.model.configurationUrl(),
                    configurationContext = readerState.configurationContext,
                    session = current.session,
                    readerInfo = readerState.info,
                    request = request.build()
                )
            }

            return current
        }

        /**
         * Here the reader has finished a batch. The connection is checked before the user, so
         * being offline reports NetworkError even when no user is set.
         */
        private fun reduce(current: State, readerState: ReaderConfigurator.State.BatchResult): State {
            if (networkModule.connection is Connection.Disconnected) {
                val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, display))

                return current
            }
            if (current.userInfo == null) {
                val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, display))
                return current
            }
            // The follow-up request reports the reader's results with protocol state
            // RESPONSE_FROM_READER. It also sends the user's currency name and the batch context,
            // so the backend can continue the same conversation.
            val request = ConfigRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                .serial(readerState.info.serial)
                .identifier(readerState.info.model.identifier(readerState.info.capabilities))
                .protocolState("RESPONSE_FROM_READER")
                .responses(readerState.results)
                .currency(current.userInfo.currency.name)
                .context(readerState.context)
            // A chunk size is added only when the flow holds a value and the context is "scs". For
            // example, with a DatecsV3 user config the flow holds 1900, so an "scs" batch asks for
            // chunks of 1900, while other contexts send no chunk size.
            chunkSize.value?.let { size ->
                if (readerState.context == "scs") request.chunkSize(size)
            }
            sendRequest(
                url = readerState.info.model.configurationUrl(),
                configurationContext = readerState.configurationContext,
                session = current.session,
                readerInfo = readerState.info,
                request = request.build()
            )
            return current
        }

        private fun reduce(current: State, readerState: ReaderConfigurator.State.Batch): State {
            // The number of results collected so far is the index of the next command to run. With
            // 3 commands and 1 result, commands[1] is sent. With 3 results, the batch is complete
            // and all results are handed back with the context.
            val index = readerState.results.size
            if (index < readerState.commands.size) {
                reader.command(ReaderConfigurator.Command.BatchCommand(readerState.commands[index].builder()))
                return current
            }
            reader.command(ReaderConfigurator.Command.BatchResult(readerState.results, readerState.context))
            return current
        }

        /**
         * The backend has finished the conversation. The result is built into a configuration
         * stamped with the current wall time and the reader's software version, stored under the
         * same key the Started reducer looks up, and then reported to the reader with SetDone.
         */
        private fun reduce(current: State, readerState: ReaderConfigurator.State.CommunicationFinished): State {
            if (current.userInfo == null) {
                val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, display))
                return current
            }
            val configuration = ReaderConfiguration.create(
                platform.clock.currentWallTime,
                readerState.info.software,
                readerState.pinByPassSupport,
                readerState.softwareUpdate,
                readerState.namedCommands,
                readerState.storeAndForwardSupport,
            )
            storage.store(
                tag,
                current.userInfo.id,
                current.userInfo.infoHash,
                22,
                configuration
            )
            reader.command(ReaderConfigurator.Command.SetDone(configuration))
            return current
        }

        /**
         * The same object is returned when no session is running. Otherwise a new state keeps the
         * user but clears the session to 0.
         */
        fun cleanupSession(current: State): State =
            if (current.session == 0L) current else State.UserSessionState(current.userInfo, 0)

        /**
         * The checks run in order, and the first one that fails sends SetFailed with its own error
         * and stops. An HTTP failure gives BackendError and an empty body gives EmptyResponse. A
         * parsed status other than 200 gives BackendError, and a missing payload gives
         * EmptyPayload. An IOException from reading or parsing becomes NetworkError.
         */
        fun processResponse(readerInfo: CardReaderInfo, response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful()) {
                    Log.readerConfigurator.d("App <- Backend http code: ${response.getCode()}")
                    val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                    reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.BackendError, display))
                    return
                }
                val body = response.body()
                Log.readerConfigurator.d("App <- Backend $body")
                if (body.isNullOrEmpty()) {
                    val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                    reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyResponse, display))
                    return
                }
                val parsedResponse: Response = responseParser.parse(body)
                // A parsed status of 503 fails with BackendError and also invalidates the URL. A
                // 404 only fails with BackendError, and the URL is kept.
                if (parsedResponse.status != 200) {
                    val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                    reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.BackendError, display))
                    // Server-side errors mark the endpoint as invalid
                    if (parsedResponse.status in 500..599) {
                        response.invalidateUrl()
                    }
                    return
                }
                if (!parsedResponse.hasPayload) {
                    val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                    reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyPayload, display))
                    return
                }
                val payload = parsedResponse.payload(ConfigPayloadParser())
                Log.readerConfigurator.d("Processing new protocol state: ${payload.state}")
                // The payload state picks the next step. ISSUE_READER_COMMAND sends the commands
                // as a batch, but only if a context came with them. COMMUNICATION_FINISHED must
                // pass a validator built for this reader's info. Any other state fails with
                // UnsupportedConversation.
                when (payload.state) {
                    "ISSUE_READER_COMMAND" -> {
                        if (payload.context != null) {
                            reader.command(ReaderConfigurator.Command.Batch(payload.commands, payload.context))
                            return
                        }
                        val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                        reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyContext, display))
                    }
                    "COMMUNICATION_FINISHED" -> {
                        if (configurationValidatorFactory(readerInfo).isValid(payload)) {
                            reader.command(
                                ReaderConfigurator.Command.FinishCommunication(
                                    payload.namedCommands,
                                    payload.softwareUpdate,
                                    payload.pinByPassSupport,
                                    payload.storeAndForwardSupport
                                )
                            )
                            return
                        }
                        Log.readerConfigurator.e("Configuration response payload is not valid")
                        val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                        reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.InvalidConfiguration, display))
                    }
                    else -> {
                        Log.readerConfigurator.e("Unsupported conversation ${payload.state}")
                        val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
                        reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.UnsupportedConversation, display))
                    }
                }
            } catch (e: IOException) {
                Log.readerConfigurator.e("Response processing failed", e)
                val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_network_error)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, display))
            }
        }

        /**
         * Captures the session and reader info at the time of sending. Both callbacks run inside
         * state.update and return the state unchanged; they only act when the captured session
         * equals the current one.
         */
        internal inner class ConfigurationCallback(val session: Long, val readerInfo: CardReaderInfo) : NetworkClient.Callback {
            override fun onFailure(e: IOException?) {
                Log.readerConfigurator.e("Request failed", e)

                // A transport failure is reported as NetworkError only for the current session.
                // Failures belonging to an older session are logged and otherwise ignored.
                state.update { current ->
                    if (session == current.session) {
                        val display = translations.translate(LocaleSource.Account, R.string.reader_configuration_network_error)
                        reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, display))
                    }

                    current
                }
            }

            override fun onResponse(response: NetworkClient.Response) {
                state.update { current ->
                    if (session == current.session) {
                        processResponse(readerInfo, response)
                    }

                    current
                }
            }
        }

        private fun sendRequest(
            url: String,
            configurationContext: ReaderConfigurator.ConfigurationContext,
            session: Long,
            readerInfo: CardReaderInfo,
            request: String
        ) {
            // The request is handed to the client from the configuration context before it is
            // logged.
            configurationContext.networkClient.request(url, request, ConfigurationCallback(session, readerInfo))
            Log.readerConfigurator.d("App -> Backend $request")
        }

        /**
         * User info is set only when the config has both user info and a user UUID; otherwise it
         * becomes null, and later configuration steps fail with AuthRequired. The current session
         * is kept, so a change of user does not drop replies that are still pending.
         */
        private val userConfigObserver: StateObserver<UserConfig?> = object : StateObserver<UserConfig?> {
            override fun onNext(config: UserConfig?) {
                val userId = config?.userInfo?.userUUID
                val userInfo = if (config?.userInfo == null || userId == null)
                    null
                else
                    UserInfo(userId, config.userInfoHash, config.userInfo.currency)
                chunkSize.value = if (readerModel == ReaderModel.DatecsV3) CONFIGURATION_SIZE else null
                this@ReaderStateObserver.state.update { current -> State.UserSessionState(userInfo, current.session) }
            }
        }

        /**
         * Both observers are delivered on the same events loop, so user updates and reader states
         * reach the shared MutableState one at a time through that loop.
         */
        fun register(eventsLoop: EventsLoop) {
            userConfig.addObserver(userConfigObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Unregistering stops both observers but does not reset the session, so a reply that is
         * already pending can still match the session and be processed.
         */
        fun unregister() {
            userConfig.removeObserver(userConfigObserver)
            reader.state.removeObserver(readerStateObserver)
        }
    }

    private companion object {
        /**
         * The key of the named command set that the Started reducer replays from a stored
         * configuration.
         */
        private const val KEY_CONFIGURATION = "CONFIGURATION"

        /**
         * Configuration chunk size requested for DatecsV3 readers.
         */
        private const val CONFIGURATION_SIZE = 1900
    }
}
