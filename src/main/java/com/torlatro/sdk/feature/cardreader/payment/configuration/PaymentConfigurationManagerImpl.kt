/*
 * Keeps a per-user card-reader payment configuration in a state machine that reacts to
 * connectivity changes and profile changes. Network events and profile callbacks become actions
 * posted onto the events loop. There, the public reduce picks the overload for the current state,
 * and MutableState passes the old and new states to mutate. mutate starts the side effects: it
 * loads from cache or backend on entering Loading, loads from cache only on entering
 * LoadingOffline, schedules a delayed retry, writes the cache, and persists tipping edits.
 * ResponseCallback turns the backend reply into a PaymentConfiguration and sends it back as
 * ConfigData or RequestFailed.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.GratuityConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.GratuityStyle
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.InstallmentsConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.ReaderPaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.toPaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Currency
import java.util.concurrent.TimeUnit

/**
 * Starts in Offline and subscribes to connectivity and profile in init, so it reacts as soon as it
 * is constructed. The reducers also write offlineConfigs, and mutate compares against
 * restoredConfiguration, so both fields are tied to the transitions below.
 */
internal class PaymentConfigurationManagerImpl(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val cacheFile: File,
    private val networkModule: NetworkModule,
    profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val storage: TippingSettingsStorage,
    private val parser: PaymentConfigurationResponseParser,
    private val loop: EventsLoop = EventsLoop.background,
    private val reporter: PaymentConfigurationAnalyticsReporter,
    private val debugger: PaymentConfigurationDebugger,
    private val offlinePaymentManager: OfflinePaymentManager,
    private val offlineConfigurationStorage: OfflineConfigurationStorage,
    private val paymentConfigurationManagerDeserializer: PaymentConfigurationManagerDeserializer,
    private val isUatMode: Boolean
) : PaymentConfigurationManager {

    /**
     * Stays null until the first ConfigData is accepted in LoadingOffline or Loading. After that
     * it holds that data's per-reader offline entries, and no transition shown here sets it back
     * to null.
     */
    private var offlineConfigs: List<OfflineConfig?>? = null

    /**
     * Holds the last result of restoreCache, including null after a miss. mutate compares it by
     * identity so that a configuration just read from disk is not written straight back.
     */
    private var restoredConfiguration: PaymentConfiguration? = null

    /**
     * Coroutines launched here use the events loop's dispatcher, so the connectivity collector
     * runs on that loop.
     */
    private val scope: CoroutineScope = TorlatroScope.scope("PaymentConfigurationManager", dispatcher = loop.asDispatcher())

    /**
     * Initial state is Offline. Every change is reported to mutate with the previous and new
     * state, and that is where loads, retries and cache writes start.
     */
    override val state: MutableState<PaymentConfigurationManager.State> =
        MutableState.create(PaymentConfigurationManager.State.Offline, ::mutate)

    /**
     * A null profile means logout. Any non-null profile is forwarded whole, so the reducers can
     * compare its UUID and userInfoHash with the user they already hold.
     */
    private val profileObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            if (state == null) {
                action(PaymentConfigurationManager.Action.UserLogout)
            } else {
                action(PaymentConfigurationManager.Action.UserUpdate(state))
            }
        }
    }

    /**
     * Handle of the coroutine that collects connectivity and maps it to IsOnline or IsOffline
     * actions.
     */
    private var job: Job? = null

    /**
     * The connectivity collector is launched before the profile observer is added. Both only post
     * actions, so the order in which their first events are reduced is set by the loop.
     */
    init {
        job?.cancel()
        // Connectivity changes drive the online/offline transitions
        job = networkModule.connected.onEach { connection ->
            if (connection == Connection.Disconnected) {
                action(PaymentConfigurationManager.Action.IsOffline)
            } else {
                // Every Connection value other than Disconnected counts as online.
                action(PaymentConfigurationManager.Action.IsOnline)
            }
        }.launchIn(scope)
        // The observer is registered with the same loop that runs the reducers.
        profile.addObserver(profileObserver, loop)
    }

    /**
     * Offline with no loaded user. Going online moves to NoConfiguration to wait for a user, while
     * a user update moves to LoadingOffline to try the disk cache without network. Example: the
     * app starts disconnected and the profile emits user A; UserUpdate(A) leads to
     * LoadingOffline(A), and mutate then calls loadOfflineFromCache(A).
     */
    private fun reduce(
        current: PaymentConfigurationManager.State.Offline,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (action) {
            is PaymentConfigurationManager.Action.IsOnline -> PaymentConfigurationManager.State.NoConfiguration
            is PaymentConfigurationManager.Action.IsOffline -> current
            is PaymentConfigurationManager.Action.Retry -> current
            is PaymentConfigurationManager.Action.UserLogout -> current
            is PaymentConfigurationManager.Action.UserUpdate -> PaymentConfigurationManager.State.LoadingOffline(action.user)
            is PaymentConfigurationManager.Action.RequestFailed -> current
            is PaymentConfigurationManager.Action.ConfigData -> current
            is PaymentConfigurationManager.Action.EnableTipping -> current
            is PaymentConfigurationManager.Action.EnableRefundTipping -> current
            is PaymentConfigurationManager.Action.DisableTipping -> current
            is PaymentConfigurationManager.Action.DisableRefundTipping -> current
            is PaymentConfigurationManager.Action.UpdateTippingPresets -> current
            is PaymentConfigurationManager.Action.SelectSettingsTippingStyle -> current
            is PaymentConfigurationManager.Action.SelectApiTippingStyle -> current
            is PaymentConfigurationManager.Action.LoadOfflineNoFound -> current
        }
    }

    /**
     * Trying the cache while offline. A cache miss (LoadOfflineNoFound) moves to
     * WaitingForNetwork. Coming online moves to Loading for the same user, which makes mutate run
     * loadPaymentConfig: it tries the cache again and then the backend.
     */
    private fun reduce(
        current: PaymentConfigurationManager.State.LoadingOffline,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (action) {
            is PaymentConfigurationManager.Action.IsOnline -> PaymentConfigurationManager.State.Loading(user = current.user)
            is PaymentConfigurationManager.Action.IsOffline -> current
            is PaymentConfigurationManager.Action.Retry -> current
            is PaymentConfigurationManager.Action.UserLogout -> current
            is PaymentConfigurationManager.Action.UserUpdate -> current
            is PaymentConfigurationManager.Action.RequestFailed -> current
            is PaymentConfigurationManager.Action.ConfigData -> if (current.user.isUserDataChanged(action.user)) current else {
                // This is a side effect inside the reducer, so the offline-limit getters see the
                // new entries as soon as this transition is taken.
                offlineConfigs = action.data.offlineConfigs
                // isOffline is read from the live connection instead of being assumed true,
                // because the network may already be back before the pending IsOnline action is
                // reduced.
                PaymentConfigurationManager.State.HasConfiguration(current.user, action.data, networkModule.connection is Connection.Disconnected)
            }
            is PaymentConfigurationManager.Action.EnableTipping -> current
            is PaymentConfigurationManager.Action.EnableRefundTipping -> current
            is PaymentConfigurationManager.Action.DisableTipping -> current
            is PaymentConfigurationManager.Action.DisableRefundTipping -> current
            is PaymentConfigurationManager.Action.UpdateTippingPresets -> current
            is PaymentConfigurationManager.Action.SelectSettingsTippingStyle -> current
            is PaymentConfigurationManager.Action.SelectApiTippingStyle -> current
            is PaymentConfigurationManager.Action.LoadOfflineNoFound -> PaymentConfigurationManager.State.WaitingForNetwork(action.user)
        }
    }

    /**
     * Online but without a user. UserUpdate starts a network-capable Loading, and losing the
     * connection drops back to Offline. Logout changes nothing because there is no user to forget.
     */
    private fun reduce(
        current: PaymentConfigurationManager.State.NoConfiguration,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (action) {
            is PaymentConfigurationManager.Action.IsOnline -> current
            is PaymentConfigurationManager.Action.IsOffline -> PaymentConfigurationManager.State.Offline
            is PaymentConfigurationManager.Action.Retry -> current
            is PaymentConfigurationManager.Action.UserLogout -> current
            is PaymentConfigurationManager.Action.UserUpdate -> PaymentConfigurationManager.State.Loading(action.user)
            is PaymentConfigurationManager.Action.RequestFailed -> current
            is PaymentConfigurationManager.Action.ConfigData -> current
            is PaymentConfigurationManager.Action.EnableTipping -> current
            is PaymentConfigurationManager.Action.EnableRefundTipping -> current
            is PaymentConfigurationManager.Action.DisableTipping -> current
            is PaymentConfigurationManager.Action.DisableRefundTipping -> current
            is PaymentConfigurationManager.Action.UpdateTippingPresets -> current
            is PaymentConfigurationManager.Action.SelectSettingsTippingStyle -> current
            is PaymentConfigurationManager.Action.SelectApiTippingStyle -> current
            is PaymentConfigurationManager.Action.LoadOfflineNoFound -> current
        }
    }

    /**
     * Waiting for the timer that mutate schedules after a failed request. Retry restarts Loading
     * only when its user has the current UUID, so a retry timer set for an earlier user does
     * nothing. Going offline parks the user in WaitingForNetwork, and logout clears back to
     * NoConfiguration.
     */
    private fun reduce(
        current: PaymentConfigurationManager.State.WaitingForRetry,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (action) {
            is PaymentConfigurationManager.Action.IsOnline -> PaymentConfigurationManager.State.Loading(current.user)
            is PaymentConfigurationManager.Action.IsOffline -> PaymentConfigurationManager.State.WaitingForNetwork(current.user)
            is PaymentConfigurationManager.Action.Retry -> if (action.user.userInfo.userUUID == current.user.userInfo.userUUID) PaymentConfigurationManager.State.Loading(current.user) else current
            is PaymentConfigurationManager.Action.UserLogout -> PaymentConfigurationManager.State.NoConfiguration
            is PaymentConfigurationManager.Action.UserUpdate -> PaymentConfigurationManager.State.Loading(action.user)
            is PaymentConfigurationManager.Action.RequestFailed -> current
            is PaymentConfigurationManager.Action.ConfigData -> current
            is PaymentConfigurationManager.Action.EnableTipping -> current
            is PaymentConfigurationManager.Action.EnableRefundTipping -> current
            is PaymentConfigurationManager.Action.DisableTipping -> current
            is PaymentConfigurationManager.Action.DisableRefundTipping -> current
            is PaymentConfigurationManager.Action.UpdateTippingPresets -> current
            is PaymentConfigurationManager.Action.SelectSettingsTippingStyle -> current
            is PaymentConfigurationManager.Action.SelectApiTippingStyle -> current
            is PaymentConfigurationManager.Action.LoadOfflineNoFound -> current
        }
    }

    /**
     * Has a user but no network. Only IsOnline starts Loading. A UserUpdate with the same UUID
     * keeps the old UserConfig even when its hash changed, while a different UUID replaces the
     * user. Logout goes to Offline, not NoConfiguration, because the connection is still down.
     */
    private fun reduce(
        current: PaymentConfigurationManager.State.WaitingForNetwork,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (action) {
            is PaymentConfigurationManager.Action.IsOnline -> PaymentConfigurationManager.State.Loading(current.user)
            is PaymentConfigurationManager.Action.IsOffline -> current
            is PaymentConfigurationManager.Action.Retry -> current
            is PaymentConfigurationManager.Action.UserLogout -> PaymentConfigurationManager.State.Offline
            is PaymentConfigurationManager.Action.UserUpdate -> if (current.user.userInfo.userUUID == action.user.userInfo.userUUID) current else PaymentConfigurationManager.State.WaitingForNetwork(action.user)
            is PaymentConfigurationManager.Action.RequestFailed -> current
            is PaymentConfigurationManager.Action.ConfigData -> current
            is PaymentConfigurationManager.Action.EnableTipping -> current
            is PaymentConfigurationManager.Action.EnableRefundTipping -> current
            is PaymentConfigurationManager.Action.DisableTipping -> current
            is PaymentConfigurationManager.Action.DisableRefundTipping -> current
            is PaymentConfigurationManager.Action.UpdateTippingPresets -> current
            is PaymentConfigurationManager.Action.SelectSettingsTippingStyle -> current
            is PaymentConfigurationManager.Action.SelectApiTippingStyle -> current
            is PaymentConfigurationManager.Action.LoadOfflineNoFound -> current
        }
    }

    /**
     * A request is in flight. RequestFailed uses reference identity, so only the failure from the
     * callback built with this exact UserConfig object moves to WaitingForRetry. A UserUpdate with
     * the same UUID does not restart the load. A different UUID moves to Loading(newUser), and
     * mutate then starts a fresh load.
     */
    private fun reduce(
        current: PaymentConfigurationManager.State.Loading,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (action) {
            is PaymentConfigurationManager.Action.IsOnline -> current
            is PaymentConfigurationManager.Action.IsOffline -> PaymentConfigurationManager.State.WaitingForNetwork(current.user)
            is PaymentConfigurationManager.Action.Retry -> current
            is PaymentConfigurationManager.Action.UserLogout -> PaymentConfigurationManager.State.NoConfiguration
            is PaymentConfigurationManager.Action.UserUpdate -> if (current.user.userInfo.userUUID == action.user.userInfo.userUUID) current else PaymentConfigurationManager.State.Loading(action.user)
            is PaymentConfigurationManager.Action.RequestFailed -> if (current.user === action.user) PaymentConfigurationManager.State.WaitingForRetry(current.user) else current
            is PaymentConfigurationManager.Action.ConfigData -> if (current.user.isUserDataChanged(action.user)) current else {
                offlineConfigs = action.data.offlineConfigs
                PaymentConfigurationManager.State.HasConfiguration(current.user, action.data, false)
            }
            is PaymentConfigurationManager.Action.EnableTipping -> current
            is PaymentConfigurationManager.Action.EnableRefundTipping -> current
            is PaymentConfigurationManager.Action.DisableTipping -> current
            is PaymentConfigurationManager.Action.DisableRefundTipping -> current
            is PaymentConfigurationManager.Action.UpdateTippingPresets -> current
            is PaymentConfigurationManager.Action.SelectSettingsTippingStyle -> current
            is PaymentConfigurationManager.Action.SelectApiTippingStyle -> current
            is PaymentConfigurationManager.Action.LoadOfflineNoFound -> current
        }
    }

    /**
     * Configuration loaded. Connectivity only flips isOffline and never reloads. A user change
     * reloads through Loading when online, or waits in WaitingForNetwork when offline. The tipping
     * actions rebuild the state with an edited configuration; mutate then compares it with the old
     * one and persists the differences.
     */
    private fun reduce(
        current: PaymentConfigurationManager.State.HasConfiguration,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (action) {
            is PaymentConfigurationManager.Action.IsOnline -> {
                if (current.isOffline) {
                    PaymentConfigurationManager.State.HasConfiguration(
                        current.user,
                        current.configuration,
                        false
                    )
                } else current
            }
            is PaymentConfigurationManager.Action.IsOffline -> {
                // A new state is built only when the flag actually changes, otherwise the same
                // instance is returned.
                if (current.isOffline) current else PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration,
                    true
                )
            }
            is PaymentConfigurationManager.Action.Retry -> current
            is PaymentConfigurationManager.Action.UserLogout -> {

                // After logout without network there is nothing to load, so the machine returns to
                // Offline rather than NoConfiguration.
                if (current.isOffline) {
                    PaymentConfigurationManager.State.Offline
                } else {
                    PaymentConfigurationManager.State.NoConfiguration
                }
            }
            is PaymentConfigurationManager.Action.UserUpdate -> if (current.user.isUserDataChanged(action.user)) {

                if (current.isOffline) {
                    PaymentConfigurationManager.State.WaitingForNetwork(action.user)
                } else {
                    PaymentConfigurationManager.State.Loading(action.user)
                }
            } else current
            is PaymentConfigurationManager.Action.RequestFailed -> current
            is PaymentConfigurationManager.Action.ConfigData -> current
            is PaymentConfigurationManager.Action.EnableTipping -> {
                // The action's readerModel is recorded in the state, so mutate knows which
                // reader's gratuity entry to compare and write to storage.
                PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration.enableTipping(action.readerModel),
                    current.isOffline,
                    action.readerModel
                )
            }
            is PaymentConfigurationManager.Action.EnableRefundTipping -> {
                // The refund tipping variants keep the current readerModel because mutate treats
                // refund tipping as one flag per user, checked across all gratuity entries.
                PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration.enableRefundTipping(),
                    current.isOffline,
                    current.readerModel
                )
            }
            is PaymentConfigurationManager.Action.DisableTipping -> {
                PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration.disableTipping(action.readerModel),
                    current.isOffline,
                    action.readerModel
                )
            }
            is PaymentConfigurationManager.Action.DisableRefundTipping -> {
                PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration.disableRefundTipping(),
                    current.isOffline,
                    current.readerModel
                )
            }
            is PaymentConfigurationManager.Action.UpdateTippingPresets -> {
                PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration.updateTippingPresets(action.readerModel, action.percentages),
                    current.isOffline,
                    action.readerModel
                )
            }
            is PaymentConfigurationManager.Action.SelectSettingsTippingStyle -> {
                PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration.selectSettingsTippingStyle(action.readerModel, action.style),
                    current.isOffline,
                    action.readerModel
                )
            }
            is PaymentConfigurationManager.Action.SelectApiTippingStyle -> {
                // isUpdatedByApi = true makes mutate return before any storage write or analytics
                // report, so a style chosen through the API is not saved as the user's setting.
                PaymentConfigurationManager.State.HasConfiguration(
                    current.user,
                    current.configuration.selectApiTippingStyle(action.readerModel, action.style),
                    current.isOffline,
                    action.readerModel,
                    isUpdatedByApi = true
                )
            }
            is PaymentConfigurationManager.Action.LoadOfflineNoFound -> current
        }
    }

    /**
     * True when either the UUID or userInfoHash differs. Example: same UUID but hash changing from
     * h1 to h2 counts as changed, so a ConfigData built for h1 is then rejected.
     */
    private fun UserConfig.isUserDataChanged(config: UserConfig) =
        userInfo.userUUID != config.userInfo.userUUID
                || userInfoHash != config.userInfoHash

    /**
     * Reads only the disk cache, never the network. The result comes back as an action, so the
     * state changes on a later loop turn. restoredConfiguration is set first so that mutate will
     * not rewrite the cache with the same object.
     */
    private fun loadOfflineFromCache(user: UserConfig) {
        val config = restoreCache(user)
        restoredConfiguration = config
        if (config != null) {
            action(PaymentConfigurationManager.Action.ConfigData(user, config))
        } else action(PaymentConfigurationManager.Action.LoadOfflineNoFound(user))
    }

    /**
     * A valid cache entry is used immediately and no request is sent. On a miss, isUatMode chooses
     * the request form: normally a JSON body posted to cardpayment/getconfig, otherwise query
     * params sent to settings. Both paths use a ResponseCallback bound to this user, and its
     * result arrives later as an action.
     */
    private fun loadPaymentConfig(user: UserConfig) {
        val config = restoreCache(user)
        restoredConfiguration = config

        if (config != null) {
            action(PaymentConfigurationManager.Action.ConfigData(user, config))
        } else {
            if (!isUatMode) {
                // The JSON body is built from the app info and the platform info.
                val configurationRequest: String = PaymentConfigurationRequest.create(appInfo, platform.info).build()

                Log.paymentConfiguration.d("App -> Backend $configurationRequest")
                networkModule.createNetworkClient(
                    service = Service.CardPayment,
                    scope = Scope.Payment
                ).request(
                    path = "cardpayment/getconfig",
                    json = configurationRequest,
                    callback = ResponseCallback(
                        user = user,
                        parser = parser,
                        tippingSettingsStorage = storage,
                        action = ::action,
                        debugger = debugger,
                        offlineConfigurationStorage = offlineConfigurationStorage
                    )
                )
            } else {
                val request = makePaymentConfigurationRequestParams(appInfo, true)
                Log.paymentConfiguration.d("App -> Backend $request")
                networkModule.createNetworkClient(
                    service = Service.CardPayment,
                    scope = Scope.Payment
                ).request(
                    path = "settings",
                    params = request,
                    callback = ResponseCallback(
                        user = user,
                        parser = parser,
                        tippingSettingsStorage = storage,
                        action = ::action,
                        debugger = debugger,
                        offlineConfigurationStorage = offlineConfigurationStorage
                    )
                )
            }
        }
    }

    // Cache layout: format version, save time, user UUID, user info hash, serialized configuration
    private fun saveCache(user: UserConfig, config: PaymentConfiguration) {
        // The whole file is overwritten on each save. An IOException is only logged, so a failed
        // save just means the next load goes to the network.
        try {
            if (!cacheFile.exists()) {
                cacheFile.createNewFile()
            }
            cacheFile.outputStream().use { fileStream ->
                val dataStream = DataOutputStream(fileStream)
                // This leading int must equal the value restoreCache checks, so a change to the
                // layout has to change both methods together.
                dataStream.writeInt(2)
                // The save time is read back by restoreCache. There it is checked against
                // CACHE_TTL when online, or passed to the offline payment manager when
                // disconnected.
                dataStream.writeLong(platform.clock.currentWallTime)
                dataStream.writeUTF(user.userInfo.userUUID)
                dataStream.writeUTF(user.userInfoHash)
                config.serialize(dataStream)
            }
        } catch (e: IOException) {
            Log.paymentConfiguration.e("Error while saving cache", e)
        }
    }

    /**
     * Posts the work instead of running it, so actions from any thread are applied one at a time
     * in the order they were posted. update applies the reducer to whatever state is current when
     * the posted block runs.
     */
    override fun action(action: PaymentConfigurationManager.Action) {
        loop.post { state.update { reduce(it, action) } }
    }

    /**
     * Derived only from the DatecsV3 entry. It is null before any configuration is accepted or
     * when that reader has no offline entry.
     */
    override val defaultOfflinePaymentLimits: OfflinePaymentLimits?
        get() = readerV3OfflineConfiguration?.toOfflinePaymentLimits()

    /**
     * Returns the first DatecsV3 entry in the stored list and skips null entries.
     */
    override val readerV3OfflineConfiguration: OfflineConfig?
        get() = offlineConfigs?.firstOrNull { it?.readerModel == ReaderModel.DatecsV3 }

    /**
     * Becomes true once any ConfigData is accepted, even if the list is empty or holds only nulls.
     */
    override val isOfflineConfigFound: Boolean
        get() = offlineConfigs != null

    /**
     * An exhaustive when over every state, passing each to its own overload, so adding a state to
     * the sealed type forces a new reducer here.
     */
    internal fun reduce(
        current: PaymentConfigurationManager.State,
        action: PaymentConfigurationManager.Action
    ): PaymentConfigurationManager.State {
        return when (current) {
            is PaymentConfigurationManager.State.Offline -> reduce(current, action)
            is PaymentConfigurationManager.State.NoConfiguration -> reduce(current, action)
            is PaymentConfigurationManager.State.WaitingForRetry -> reduce(current, action)
            is PaymentConfigurationManager.State.WaitingForNetwork -> reduce(current, action)
            is PaymentConfigurationManager.State.Loading -> reduce(current, action)
            is PaymentConfigurationManager.State.HasConfiguration -> reduce(current, action)
            is PaymentConfigurationManager.State.LoadingOffline -> reduce(current, action)
        }
    }

    /**
     * The side effects run in a fixed order: loads, retry scheduling, cache write, then tipping
     * persistence and reporting. The checks against old keep the same work from being started
     * again when a state is rebuilt with equal data.
     */
    internal fun mutate(
        old: PaymentConfigurationManager.State,
        state: PaymentConfigurationManager.State
    ) {
        // A network load starts on entering Loading, or when the Loading user's UUID or hash
        // differs from the previous one. Example: Loading(A) followed by Loading(B) loads for B,
        // while a repeated Loading(A) does nothing.
        if (state is PaymentConfigurationManager.State.Loading) {
            if (old !is PaymentConfigurationManager.State.Loading
                || old.user.userInfo.userUUID != state.user.userInfo.userUUID
                || old.user.userInfoHash != state.user.userInfoHash) {
                loadPaymentConfig(state.user)
            }
        }
        // The same entry rule applies to the cache-only load.
        if (state is PaymentConfigurationManager.State.LoadingOffline) {
            if (old !is PaymentConfigurationManager.State.LoadingOffline
                || old.user.userInfo.userUUID != state.user.userInfo.userUUID
                || old.user.userInfoHash != state.user.userInfoHash) {
                loadOfflineFromCache(state.user)
            }
        }
        // The retry timer is scheduled only when entering WaitingForRetry, so rebuilding that
        // state does not stack timers. After 10 seconds it posts Retry with the stored user, and
        // the reducer matches that user by UUID.
        if (state is PaymentConfigurationManager.State.WaitingForRetry) {
            if (old !is PaymentConfigurationManager.State.WaitingForRetry) {
                loop.schedule("PaymentConfigurationManager::Action::Retry", 10, TimeUnit.SECONDS) {
                    action(PaymentConfigurationManager.Action.Retry(state.user))
                }
            }
        }
        // Written only when entering HasConfiguration with a configuration not restored from the
        // cache; later tipping edits within HasConfiguration do not rewrite the cache file.
        if (state is PaymentConfigurationManager.State.HasConfiguration && old !is PaymentConfigurationManager.State.HasConfiguration
            && state.configuration !== restoredConfiguration)
            // The identity check against restoredConfiguration skips only the object just
            // deserialized from disk. A network result is a new object, so it is always saved when
            // entering HasConfiguration.
            saveCache(state.user, state.configuration)
        // Compares two consecutive loaded states and writes only the tipping fields that changed,
        // for the reader named in the new state.
        if (state is PaymentConfigurationManager.State.HasConfiguration && old is PaymentConfigurationManager.State.HasConfiguration) {
            if (state.isUpdatedByApi) return
            // When state.readerModel is null these lookups can still match a null entry, but every
            // per-reader write below is guarded by readerModel?.let, so nothing is stored for it.
            val gratuity = state.configuration.gratuityConfigs.firstOrNull { it?.readerModel == state.readerModel }
            val gratuityOld = old.configuration.gratuityConfigs.firstOrNull { it?.readerModel == state.readerModel }
            if (gratuity != null) {
                // The enabled flag is written when it flipped, or when the reader had no gratuity
                // entry before.
                if (gratuityOld == null || gratuityOld.isEnabled != gratuity.isEnabled) {
                    state.readerModel?.let { readerModel ->
                        storage.setTippingEnabled(readerModel, state.user.userInfo.userUUID, gratuity.isEnabled)
                    }
                }
            }
            if (gratuity != null) {
                // A missing old entry compares as null and so always writes. The 1, 2 and 3 codes
                // must match the mapping that toConfig uses when reading the style back.
                if (gratuityOld?.settingStyle?.hexCode != gratuity.settingStyle.hexCode) {
                    state.readerModel?.let { readerModel ->
                        storage.setTippingStyle(
                            readerModel = readerModel,
                            userUUID = state.user.userInfo.userUUID,
                            style = when (gratuity.settingStyle) {
                                is GratuityRequestType.Extra -> 1
                                is GratuityRequestType.Total -> 2
                                is GratuityRequestType.Percent -> 3
                            }
                        )
                    }
                }
            }
            // Percentages are saved only for the Percent style, and only when the style object
            // differs from the old one, so preset edits and switches into Percent both reach
            // storage.
            if (gratuity != null
                && gratuity.settingStyle is GratuityRequestType.Percent
                && gratuityOld?.settingStyle != gratuity.settingStyle) {
                state.readerModel?.let { readerModel ->
                    storage.setTippingPercentages(
                        readerModel = readerModel,
                        userUUID = state.user.userInfo.userUUID,
                        percentages = (gratuity.settingStyle as GratuityRequestType.Percent).options
                    )
                }
            }
            // Refund tipping is one flag per user: it counts as enabled if any reader's entry has
            // it enabled, and it is stored only when that result changes.
            val isRefundTippingEnabled = state.configuration.gratuityConfigs.any { it?.isRefundEnabled == true }
            val isRefundTippingEnabledOld = old.configuration.gratuityConfigs.any { it?.isRefundEnabled == true }
            if (isRefundTippingEnabled != isRefundTippingEnabledOld) {
                storage.setRefundTippingEnabled(state.user.userInfo.userUUID, isRefundTippingEnabled)
            }
            // The reporter receives both states so it can describe the change. Nothing is reported
            // without a reader model.
            state.readerModel?.let { readerModel ->
                reporter.report(readerModel, old, state)
            }
        }
    }

    /**
     * Reads the fields in the same order saveCache writes them, and returns null on any mismatch
     * so callers fall back to the network or WaitingForNetwork. The stream providers default to
     * the cache file and a DataInputStream wrapper, and callers can supply others.
     */
    internal fun restoreCache(
        user: UserConfig,
        fileInputStreamProvider: () -> FileInputStream = { cacheFile.inputStream() },
        dataInputStreamWrapperProvider: (FileInputStream) -> DataInputStreamWrapper = { DataInputStreamWrapperImpl(DataInputStream(it)) }
    ): PaymentConfiguration? {
        try {
            if (!cacheFile.exists()) {
                return null
            }

            return fileInputStreamProvider().use { stream ->
                val dataStream = dataInputStreamWrapperProvider(stream)
                // A different leading int means another layout, so the rest of the file is not
                // read.
                if (dataStream.readInt() != 2) return null

                // The saved time is read in both branches, which keeps the stream aligned for the
                // UUID and hash that follow. Offline, the offline payment manager decides if the
                // entry is too old. Online, the entry is rejected once the current wall time minus
                // the saved time exceeds CACHE_TTL.
                if (networkModule.connection is Connection.Disconnected) {
                    if (offlinePaymentManager.shouldInvalidatePaymentConfigurationCache(dataStream.readLong())) {
                        return null
                    }
                } else if (platform.clock.currentWallTime - dataStream.readLong() > CACHE_TTL) {
                    return null
                }

                // A debug response override bypasses the cache
                if (!debugger.paymentConfigurationResponse().isNullOrEmpty()) return null

                // The cache belongs to one user and one profile version. Another UUID, or the same
                // UUID with a different userInfoHash, is treated as a miss.
                if (dataStream.readUTF() != user.userInfo.userUUID)
                    return null

                if (dataStream.readUTF() != user.userInfoHash)
                    return null

                // The remaining bytes are handed to the deserializer together with the user's info
                // and tipping storage.
                paymentConfigurationManagerDeserializer.deserialize(
                    inp = dataStream.dataInputStream,
                    user = user.userInfo,
                    tippingSettingsStorage = storage
                )
            }
        } catch (e: IOException) {
            // Only IOException is caught here and turned into a miss.
            Log.paymentConfiguration.e("Error while restoring cache", e)
            return null
        }
    }

    /**
     * Bound to one UserConfig object, so that the Loading reducer can match RequestFailed by
     * identity and ConfigData by UUID and hash. Each handled path below posts exactly one action
     * and then stops.
     */
    class ResponseCallback(
        private val user: UserConfig,
        private val parser: PaymentConfigurationResponseParser,
        private val tippingSettingsStorage: TippingSettingsStorage,
        private val action: (PaymentConfigurationManager.Action) -> Unit,
        private val debugger: PaymentConfigurationDebugger,
        private val offlineConfigurationStorage: OfflineConfigurationStorage
    ) : NetworkClient.Callback {

        /**
         * Null input gives null, which means no installment configuration. minAmount is widened to
         * Long for the minimum.
         */
        private fun toConfig(config: InstallmentsConfiguration?): PaymentConfiguration.Installments? {
            if (config == null) return null
            return PaymentConfiguration.Installments(
                minimum = config.minAmount.toLong(),
                options = config.options
            )
        }

        /**
         * Builds one reader's gratuity settings by merging the server's styles with the user's
         * stored choices, and returns null whenever the stored or server style cannot be resolved.
         * Example: a stored code of 3 selects PERCENTAGE; if availableStyles has no PERCENTAGE
         * entry, the reader gets no gratuity configuration.
         */
        private fun toConfig(config: ReaderPaymentConfiguration?, readerModel: ReaderModel, user: UserInfo): PaymentConfiguration.Gratuity? {
            val gratuityConfiguration = config?.gratuityConfiguration ?: return null

            val savedTippingStyle = tippingSettingsStorage.getTippingStyle(readerModel, user.userUUID)
            // The style is chosen in this order: the stored code, then the first available style,
            // then the configuration's own style.
            val style = when (savedTippingStyle) {
                1 -> "EXTRA_AMOUNT"
                2 -> "TOTAL_AMOUNT"
                3 -> "PERCENTAGE"
                else -> null
            } ?: gratuityConfiguration.availableStyles.firstOrNull()?.style ?: gratuityConfiguration.style

            // The chosen name must appear in availableStyles, otherwise this reader gets no
            // gratuity.
            val gratuityStyle = gratuityConfiguration.toGratuityStyle(style) ?: return null
            val requestType = gratuityStyle.toGratuityRequestType(readerModel, user) ?: return null
            // The resolved style is written back, so later loads start from it as the stored
            // choice.
            tippingSettingsStorage.setTippingStyle(
                readerModel = readerModel,
                userUUID = user.userUUID,
                style = when (requestType) {
                    is GratuityRequestType.Extra -> 1
                    is GratuityRequestType.Total -> 2
                    is GratuityRequestType.Percent -> 3
                }
            )

            // return inside this inline map leaves toConfig, so one unrecognised style name drops
            // the whole gratuity entry for this reader.
            val availableStyles = gratuityConfiguration.availableStyles.map {
                it.mapToGratuityRequestType() ?: return null
            }
            // A missing or non-numeric user maximum falls back to 25.
            val maxTipPercentage = try {
                user.gratuityAmountMaxPercentage?.toInt()
            } catch (e: NumberFormatException) {
                null
            } ?: 25
            // allowCents is true for every currencyExponent value except the string "02".
            val shouldUseExponent = gratuityConfiguration.currencyExponent != "02"
            val customPercentages = tippingSettingsStorage.getCustomPercentages(readerModel, user.userUUID)
            return PaymentConfiguration.Gratuity(
                readerModel = readerModel,
                settingStyle = requestType,
                customPercentages = customPercentages,
                availableStyles = availableStyles,
                isAvailable = gratuityConfiguration.isGratuityAvailable,
                isEnabled = tippingSettingsStorage.isTippingEnabled(readerModel, user.userUUID),
                isRefundAvailable = user.betaFeatures.any { it == "isRefundTippingEnabled" },
                isRefundEnabled = tippingSettingsStorage.isRefundTippingEnabled(user.userUUID),
                maxPercentage = maxTipPercentage,
                allowCents = shouldUseExponent
            )
        }

        /**
         * Unlike toGratuityRequestType, this uses only the server's defaults, falling back to 15,
         * 20, 25 for percentages, and ignores stored values. Unknown names give null.
         */
        private fun GratuityStyle.mapToGratuityRequestType(): GratuityRequestType? {
            return when (style) {
                "EXTRA_AMOUNT" -> GratuityRequestType.Extra(minimumVersion, allowCents)
                "TOTAL_AMOUNT" -> GratuityRequestType.Total(minimumVersion, allowCents)
                "PERCENTAGE" -> GratuityRequestType.Percent(defaultPercentages ?: listOf(15, 20, 25), minimumVersion, allowCents)
                else -> null
            }
        }

        private fun GratuityStyle.toGratuityRequestType(readerModel: ReaderModel, user: UserInfo): GratuityRequestType? {
            return when (style) {
                "EXTRA_AMOUNT" -> GratuityRequestType.Extra(minimumVersion, allowCents)
                "TOTAL_AMOUNT" -> GratuityRequestType.Total(minimumVersion, allowCents)
                "PERCENTAGE" -> {
                    // Stored percentages take priority, and the server defaults are passed in for
                    // storage to fall back on. A null result becomes an empty option list.
                    val savedPercentages = tippingSettingsStorage.getTippingPercentages(
                        readerModel = readerModel,
                        userUUID = user.userUUID,
                        defaultPercentages = defaultPercentages
                    )
                    GratuityRequestType.Percent(savedPercentages.orEmpty(), minimumVersion, allowCents)
                }
                else -> null
            }
        }

        /**
         * An exact string match. A null styleName matches only an entry whose style is also null.
         */
        private fun GratuityConfiguration.toGratuityStyle(styleName: String?): GratuityStyle? =
            availableStyles.find { it.style == styleName }

        /**
         * A transport failure is reported as RequestFailed for this callback's user, which leads
         * to WaitingForRetry when the user matches.
         */
        override fun onFailure(e: IOException?) {
            Log.paymentConfiguration.e("Request failed", e)
            action(PaymentConfigurationManager.Action.RequestFailed(user))
        }

        /**
         * The reply goes through HTTP status, an optional debug override, the parsed code, then
         * mapping into a PaymentConfiguration.
         */
        override fun onResponse(response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful()) {
                    Log.paymentConfiguration.d("App <- Backend http code: " + response.getCode())
                    action(PaymentConfigurationManager.Action.RequestFailed(user))
                    return
                }
                // A non-blank debug response replaces the backend body
                val debugResponse = debugger.paymentConfigurationResponse()
                val body = response.body()
                // The debug text is used even if the backend body is null, as long as it is not
                // blank.
                val responseBody = if (debugResponse.isNullOrBlank()) body else debugResponse
                Log.paymentConfiguration.d("App <- Backend $responseBody")
                if (responseBody == null) {
                    action(PaymentConfigurationManager.Action.RequestFailed(user))
                    return
                }
                val paymentConfiguration = parser.parse(responseBody)
                // This is the code inside the parsed body, not the HTTP status. A 5xx body code
                // also calls response.invalidateUrl() after reporting the failure.
                if (paymentConfiguration.code != 200) {
                    action(PaymentConfigurationManager.Action.RequestFailed(user))
                    if (paymentConfiguration.code in 500..599) response.invalidateUrl()
                    return
                }
                // Produces one entry per reader in the response, and an entry is null when that
                // reader's gratuity cannot be resolved. offlineConfigs is built the same way over
                // the same readers.
                val gratuities = paymentConfiguration.readersPaymentConfiguration.map { (readerModel, paymentConfig) ->
                    toConfig(paymentConfig, readerModel, user.userInfo)

                }
                val offlineConfigs = paymentConfiguration.readersPaymentConfiguration.map { (readerModel, paymentConfig) ->
                    paymentConfig.toOfflineConfig(readerModel)
                }

                // Offline cache TTL, maximum time and retention are stored per organization UUID,
                // and only when the response includes an offline configuration.
                paymentConfiguration.offlineConfiguration?.let {
                    val organizationUUID = user.userInfo.organizationUUID
                    offlineConfigurationStorage.setOfflineCacheTTL(organizationUUID, it.cacheTTL)
                    offlineConfigurationStorage.setOfflineMaxTime(organizationUUID, it.maxTime)
                    offlineConfigurationStorage.setOfflineRetentionTime(organizationUUID, it.retentionTime)
                }

                // The currency comes from the user's currency name as an ISO 4217 code, and the
                // payment method configs come from the user's transaction config rather than from
                // the response.
                val configuration = PaymentConfiguration(
                    currency = Currency.getInstance(user.userInfo.currency.name),
                    configs = user.transactionConfig.toPaymentMethodConfiguration(),
                    accountTypeSelectionEnabled = paymentConfiguration.accountTypeSelectionEnabled,
                    installmentConfig = toConfig(paymentConfiguration.installments),
                    gratuityConfigs = gratuities,
                    offlineConfigs = offlineConfigs
                )
                action(PaymentConfigurationManager.Action.ConfigData(user, configuration))
            } catch (e: IOException) {
                Log.paymentConfiguration.e("Response processing failed", e)
                action(PaymentConfigurationManager.Action.RequestFailed(user))
            }
        }
    }

}
