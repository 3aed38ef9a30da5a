/*
 * Process-wide singleton that builds the SDK once in init and then moves between STOPPED, STARTED
 * and DELAYED as the process lifecycle calls start and stop. init wires auth, WorkManager jobs,
 * modules and features into the volatile fields, and start and stop drive what was stored there.
 * Every state change is synchronized on this object. A stop is delayed on the main events loop, so
 * a quick start can cancel it.
 */
package com.torlatro.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.AnalyticsImpl
import com.torlatro.sdk.analytics.AnalyticsManager
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.auth.AuthAnalyticsReporterImpl
import com.torlatro.sdk.core.auth.AuthModuleImpl
import com.torlatro.sdk.core.auth.AuthStateProviderImpl
import com.torlatro.sdk.core.auth.AuthenticatorTrigger
import com.torlatro.sdk.core.auth.DefaultProviderAuthenticatorTrigger
import com.torlatro.sdk.core.auth.MerchantConfigImpl
import com.torlatro.sdk.core.auth.ScopeProvider
import com.torlatro.sdk.core.auth.ServiceProviderImpl
import com.torlatro.sdk.core.auth.TokenProviderAuthenticatorTrigger
import com.torlatro.sdk.core.auth.TorlatroAuthProvider
import com.torlatro.sdk.core.auth.TorlatroService
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.core.user.UserModuleImpl
import com.torlatro.sdk.core.workers.analyticsRequest
import com.torlatro.sdk.core.workers.pollRequest
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.create
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient

/**
 * The running SDK: its features, modules and analytics, started and stopped with the app's
 * process (see [TorlatroSDKLifecycle]).
 */
internal object TorlatroSDKImpl {
    /**
     * Replaced wholesale at the end of init; while it is empty, start and stop touch no features.
     */
    @Volatile
    var features: Map<String, FeatureConf> = emptyMap()

    @Volatile
    var analytics: Analytics? = null

    /**
     * Also marks a finished init: it is assigned last, and init returns early while it is
     * non-null.
     */
    @Volatile
    var store: ModuleStore? = null

    /**
     * How the requirements screen logs the merchant in.
     */
    @Volatile
    var authenticatorTrigger: AuthenticatorTrigger? = null

    @Volatile
    var state: SDKState = SDKState.STOPPED
        private set

    /**
     * Tags the pending delayed stop so that start can cancel it by name.
     */
    private const val STOP_TAG = "TorlatroSDK.stop"

    private val loop: EventsLoop get() = EventsLoop.main

    /**
     * Sets the SDK up in this order: the backend environment, the auth library, the modules
     * (user, network, permission, service), the login (the host app's [AuthConfig.tokenProvider]
     * or the SDK's own), then each feature's setup and internalInit. The SDK then starts and stops
     * with the app's process. Later calls do nothing.
     */
    @Synchronized
    fun init(configuration: Configuration) {
        // If an earlier init threw, store is still null, so this call runs the whole setup again.
        if (store != null) return
        val context = configuration.context.applicationContext
        configuration.logging.apply()
        DevMode.isEnabled = configuration.isDevMode
        // Written back into the configuration, overriding any value set there; the and-mask tests
        // the single debuggable bit.
        configuration.debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val authConfig = configuration.authConfig
        // Environment and device id are computed only when missing, then stored back in the
        // configuration so later readers see the same values.
        val environment = configuration.environment
            ?: makeEnvironment(configuration.debug, configuration.isUatMode, authConfig.clientId).also { configuration.environment = it }
        val deviceId = configuration.deviceId
            ?: (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "").also { configuration.deviceId = it }

        TorlatroAuth.init(
            TorlatroAuth.Configuration.builder()
                .setContext(context)
                .setAppName(context.packageName)
                .setRedirectUrl(authConfig.redirectUrl)
                .setBackendEnvironment(environment)
                .build()
        )
        val auth = TorlatroAuth.instance
        val scopes = authConfig.scopeProvider

        // Starts WorkManager by hand when its automatic startup hasn't run, so that getInstance
        // below finds it.
        if (!WorkManager.isInitialized()) {
            AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        }
        val workManager = WorkManager.getInstance(context)
        // Events are stored at once and sent by the analytics worker, on a connection that isn't
        // roaming.
        val analytics = AnalyticsImpl(AnalyticsManager.getInstance(context, configuration.debug)) {
            // KEEP ignores a new request while an analytics job is already queued, so a burst of
            // events leads to a single job.
            workManager.enqueueUniqueWork(ANALYTICS_WORK, ExistingWorkPolicy.KEEP, analyticsRequest(0, true, configuration.debug))
        }

        val serviceProvider = ServiceProviderImpl(auth)
        val merchantConfig = MerchantConfigImpl(auth)
        val authStateProvider = AuthStateProviderImpl()
        val network = NetworkModule(context, serviceProvider, { auth.getAccessTokenOrNull(scopes.resolveScopes(it)) })
        val modules = ModuleStore().apply {
            add(UserModule::class.java, UserModuleImpl(merchantConfig, configuration.external))
            add(NetworkModule::class.java, network)
            // The lambdas read the network's connection at check time and test authentication
            // through isAuthenticated below.
            add(Permission::class.java, Permission(context, { network.connection }) { isAuthenticated(auth, scopes, it) })
            add(TorlatroService.TYPE, UserConfigService(auth))
        }
        // The host app's tokens, when it gives them, else the SDK's own login in the browser.
        val reporter = AuthAnalyticsReporterImpl(analytics)
        // Any provider other than DefaultAuthProvider is treated as the host's token provider.
        authenticatorTrigger = when (val provider = authConfig.provider) {
            is DefaultAuthProvider -> DefaultProviderAuthenticatorTrigger(TorlatroAuthProvider(auth, scopes), EventsLoop.background, reporter)
            else -> TokenProviderAuthenticatorTrigger(AuthModuleImpl(auth, provider, scopes), reporter)
        }

        val appInfo = AppInfo.create(context, deviceId)
        val locationInfo = LocationInfoController(context)
        // Each feature runs setup with the module store before its internalInit, one feature at a
        // time in map order.
        configuration.features.values.forEach {
            it.setup(modules)
            it.internalInit(
                context, serviceProvider, merchantConfig, authStateProvider, locationInfo, analytics, appInfo,
                configuration.debug, false, configuration.external, TorlatroGlobalContext.Initializer,
                configuration.isUatMode,
            )
        }

        // Published only after every feature has initialised, so a feature that throws leaves
        // these fields unset.
        this.analytics = analytics
        features = configuration.features.toMap()
        store = modules
        // KEEP leaves a poll that is already scheduled untouched, so running init again doesn't
        // reset its period.
        workManager.enqueueUniquePeriodicWork(POLL_WORK, ExistingPeriodicWorkPolicy.KEEP, pollRequest())
        // An observer added late is brought up to the current lifecycle state at once, so its
        // callbacks may run inside this call. The lock is reentrant, so they can still enter start
        // or stop.
        ProcessLifecycleOwner.get().lifecycle.addObserver(TorlatroSDKLifecycle())
    }

    /**
     * An authentication holds while the merchant's token has the OAuth scopes of its scope; with
     * ignoreExpiry, a login is enough.
     */
    private fun isAuthenticated(auth: TorlatroAuth, scopes: ScopeProvider, prerequisite: Prerequisite.Authentication) =
        if (prerequisite is Prerequisite.Authentication.Granted && prerequisite.ignoreExpiry) {
            // Example: a Granted prerequisite with ignoreExpiry passes while the user is logged
            // in, even when no token for its scope is held.
            auth.isLoggedIn()
        } else {
            auth.getAccessTokenOrNull(scopes.resolveScopes(prerequisite.scope)) != null
        }

    /**
     * Starts the modules and then the features. A start during the delay of a stop cancels that
     * stop, and everything keeps running.
     */
    @Synchronized
    fun start() {
        // Cancelling first stops any earlier scheduled stop from running stopNow after this start.
        loop.cancel(STOP_TAG)
        // From DELAYED, modules and features are still running, so only the state changes. For
        // example, stop(500) followed by start 200 ms later cancels the stop and restarts nothing.
        // Modules start before features.
        if (state == SDKState.STOPPED) {
            store?.start()
            features.values.forEach { it.start() }
        }
        state = SDKState.STARTED
    }

    /**
     * Stops the features and then the modules once [delayMs] has passed, unless [start] comes
     * first.
     */
    @Synchronized
    fun stop(delayMs: Long) {
        // Repeated stops, or a stop before any start, do nothing; only a STARTED SDK schedules
        // one.
        if (state != SDKState.STARTED) return
        state = SDKState.DELAYED
        loop.schedule(STOP_TAG, delayMs, TimeUnit.MILLISECONDS) { stopNow() }
    }

    private const val ANALYTICS_WORK = "torlatro.worker.analytics"
    private const val POLL_WORK = "torlatro.worker.poll"

    @Synchronized
    private fun stopNow() {
        // Drops a stop that fires after start has already moved the SDK back to STARTED.
        if (state != SDKState.DELAYED) return
        // Features stop before the modules, the reverse of the order in start.
        features.values.forEach { it.stop() }
        store?.stop()
        state = SDKState.STOPPED
    }
}

/**
 * The SDK's service module: each poll syncs the logged-in merchant's user config from the backend.
 */
internal class UserConfigService(private val auth: TorlatroAuth) : TorlatroService {
    override suspend fun refresh(client: OkHttpClient) {
        // When no user is logged in, nothing is synced and refresh returns normally.
        if (!auth.isLoggedIn()) return
        // Waits for the sync callback: Success resumes with Unit, and Failure rethrows its error
        // to the caller of refresh. force = true is passed on every poll.
        suspendCancellableCoroutine { continuation ->
            auth.syncUserConfig(force = true) {
                when (it) {
                    is Success -> continuation.resume(Unit)
                    is Failure -> continuation.resumeWithException(it.error)
                }
            }
        }
    }
}
