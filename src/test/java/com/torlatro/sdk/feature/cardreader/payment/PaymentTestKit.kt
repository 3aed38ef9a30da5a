package com.torlatro.sdk.feature.cardreader.payment

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.core.auth.AuthStateProviderImpl
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.shadow.UserConfigJsonShadow
import com.torlatro.sdk.core.user.shadow.UserConfigMapper
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.standin.CardPaymentBackend
import com.torlatro.sdk.feature.cardreader.standin.StandInReader
import com.torlatro.sdk.meta.AppInfoImpl
import com.torlatro.sdk.meta.Platform
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import kotlinx.serialization.json.Json
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.Collections

/**
 * The payment engine of a logged-in merchant (SEK, cards from 1.00 to 10 000.00) against the
 * stand-in backend, with one stand-in reader of [readerModel] paired under [TAG].
 */
internal class PaymentTestKit(
    private val initialAccessibility: AccessibilityMode = AccessibilityMode.NotRequested,
    betaFeatures: List<String> = emptyList(),
    readerModel: ReaderModel = ReaderModel.DatecsV2,
) {
    val context: Context = RuntimeEnvironment.getApplication()
    val backend = CardPaymentBackend()
    /**
     * The list is synchronized because analytics may dispatch from engine threads while the test
     * reads the events.
     */
    val events: MutableList<Analytics.Event> = Collections.synchronizedList(mutableListOf())
    /**
     * A null value means logged out, as `isLoggedIn` shows. Every collaborator reads this same
     * state, so setting it to null signs the whole engine out.
     */
    val userConfigState = MutableState.create<UserConfig?>(userConfig(betaFeatures))
    val reader = StandInReader(readerModel)

    /**
     * Runs at construction, before anything lazy exists, so WorkManager is ready by the time the
     * offline payment code enqueues work.
     */
    init {
        // As the SDK's start does: the offline payments' workers run through WorkManager.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
    }

    val merchantConfig = object : MerchantConfig {
        override val userConfigState: State<UserConfig?> = this@PaymentTestKit.userConfigState
        // Throws if the state has been set to null, so callers must check `isLoggedIn` first.
        override val userConfig: Result<UserConfig> get() = Result.success(userConfigState.value!!)
        override val isLoggedIn: Boolean get() = userConfigState.value != null
        override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) = onResult(userConfig)
    }

    /**
     * Before the module exists, Robolectric's connectivity service is made to report an active
     * Wi-Fi network with internet, so the engine considers itself online. Every service name
     * resolves to the backend's single base URL, and the auth token is the constant "token". The
     * module is started before it is handed out.
     */
    val networkModule: NetworkModule by lazy {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        NetworkModule(context, object : ServiceProvider {
            override fun getServiceUrls(service: String) = Result.success(ServiceUrls.create(listOf(HttpUrl.parse(backend.baseUrl))))
        }, { "token" }).also { it.start() }
    }

    val analytics = object : Analytics {
        override fun dispatch(event: Analytics.Event) {
            events += event
        }
    }

    val appInfo by lazy { AppInfoImpl(context, "device-1", Platform.info) }

    val locationInfo = object : LocationInfo {
        // The location state is always Disabled and there is never a last known fix.
        override val state: State<LocationInfo.State> = MutableState.create(LocationInfo.State.Disabled)
        override val lastKnown: LocationData? = null
    }

    val translations: Translations by lazy { Translations.create(context, userConfigState) }

    val readersProvider = object : AvailableReadersProvider {
        override val state: State<AvailableReadersProvider.State> = MutableState.create(
            AvailableReadersProvider.State.AvailableReaders(listOf(AvailableReader(TAG, reader.info, ReaderBatteryState.NotCharging(80), true, reader)))
        )
    }

    val transactionsManager: TransactionsManager by lazy {
        TransactionsManager.create(
            context, networkModule, appInfo, locationInfo, merchantConfig, analytics, translations, readersProvider,
            object : ReaderConnectionAvailabilityChecker {
                override val state: State<ReaderConnectionAvailabilityChecker.State> = MutableState.create(ReaderConnectionAvailabilityChecker.State.Available)
            },
            object : TransactionAccessibilityFactory {
                override fun initialAccessibilityConfig() = initialAccessibility
            },
            OfflineConfigurationStorage.create(context),
            false,
        ).also { manager -> manager.stateManagers.forEach { it.register(TAG, reader.info.model, reader) } }
    }

    /**
     * Waits for the merchant's payment configuration, as the payment screen does before it
     * schedules a payment.
     */
    fun configuration() = await {
        (transactionsManager.paymentConfigurationManager.state.value as? PaymentConfigurationManager.State.HasConfiguration)?.configuration
    }

    /**
     * The readers manager as the card reader feature creates it, on this kit's modules.
     */
    fun readersManager() = ReadersManager.create(
        context, Bluetooth.create(context), networkModule, appInfo, merchantConfig,
        AuthStateProviderImpl(), analytics, translations, locationInfo,
        OfflineConfigurationStorage.create(context), false
    )

    /**
     * Forgets `TAG` in every state manager, then closes the backend. Because `transactionsManager`
     * is lazy, calling `close` on a kit that never used it builds the manager first.
     */
    fun close() {
        transactionsManager.stateManagers.forEach { it.forget(TAG) }
        backend.close()
    }

    companion object {
        const val TAG = "reader-1"
        const val CARD = "5413330089020011"

        /**
         * Builds the user config from a JSON login response. Beta features and supported readers
         * are written as JSON string arrays, so `listOf("a", "b")` becomes `["a","b"]` and an
         * empty list becomes `[]`. The card limits of 100 and 1000000 are in minor units, giving
         * 1.00 to 10 000.00 SEK.
         */
        fun userConfig(betaFeatures: List<String> = emptyList(), supportedReaders: List<String> = emptyList()): UserConfig {
            val json = """{"RESPONSE_CODE":0,"PAYLOAD":{"USER_INFO":{"TIME_ZONE_ID":"Europe/Stockholm","USER_UUID":"user-1",
                "ORGANIZATION_UUID":"org-1","CURRENCY":"SEK","COUNTRY_ID":"SE","TERMINAL_LOCALE":"sv_SE","PUBLIC_NAME":"Taxi 42",
                "BETA_FEATURES":${betaFeatures.joinToString(",", "[", "]") { "\"$it\"" }}},
                "USER_INFO_HASH":"h1","TRANSACTION_CONFIG_HASH":"h2","TRANSACTION_CONFIG":{"PAYMENT_SESSION_MAX_IDLE_TIME_MS":3000,
                "SUPPORTED_READERS":${supportedReaders.joinToString(",", "[", "]") { "\"$it\"" }},
                "CONFIG_BY_CURRENCY":{"SEK":{"CARD":{"MIN_TRANSACTION_AMOUNT":100,"MAX_TRANSACTION_AMOUNT":1000000}}}}}}"""
            // Unknown keys are ignored, so the partial response decodes. `payload!!` throws if the
            // response has no payload.
            val shadow = Json { ignoreUnknownKeys = true }.decodeFromString(UserConfigJsonShadow.serializer(), json)
            return UserConfigMapper().map(shadow.payload!!)
        }

        /**
         * Runs the main looper, with the clock going on as it does, until [value] gives something,
         * or fails after [seconds].
         */
        fun <T> await(seconds: Int = 20, value: () -> T?): T {
            // Each round moves the looper's clock forward by 10 ms and then sleeps 10 ms, so
            // background threads can progress. The default of 20 seconds gives 2000 rounds. The
            // `return` leaves `await` itself with the first non-null value, so a check whose
            // answer is null can never end the wait.
            repeat(seconds * 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                value()?.let { return it }
                Thread.sleep(10)
            }
            // If the value never appears, the test fails with an AssertionError instead of
            // hanging.
            throw AssertionError("Nothing came")
        }
    }
}
