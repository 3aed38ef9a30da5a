/*
 * Defines the card-reader manager as a state machine: callers send Action values through action()
 * and watch the resulting State through the state holder. The companion's create() builds every
 * dependency on the shared readers events loop: storage, the transactions manager, an ordered list
 * of reader state managers, and factories for readers, observers and the pairing manager. It hands
 * all of these to ReadersManagerImpl. Only after the manager exists does it inject the manager
 * into the Touch V1 manager and feed the manager's state flow to the connection availability
 * checker, so those two calls must stay after construction.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.content.Context
import android.os.PowerManager
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorImpl
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorStarter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdaterStarter
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsKnockerUpper
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderAuthorizer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSleepMonitor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsStayAwakeMonitor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderResetReporter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdaterImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.UpdateDebugger
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManagerAnalytics
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

/**
 * The only input path is action(); outputs are the state holder and the sub-managers that create()
 * builds and passes to the implementation.
 */
internal interface ReadersManager {
    /**
     * Every state except Initial and NoUserProfile carries the UserConfig it was reached with.
     * Each toString returns only the state name, so logging a state never prints the user, reader
     * list or observers.
     */
    sealed class State {

        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        object NoUserProfile : State() {
            override fun toString(): String = "NoUserProfile"
        }

        class Paused(internal val user: UserConfig) : State() {
            override fun toString(): String = "Paused"
        }

        class Loading(internal val user: UserConfig) : State() {
            override fun toString(): String = "Loading"
        }

        class Empty(internal val user: UserConfig) : State() {
            override fun toString(): String = "Empty"
        }

        /**
         * Holds both the live reader states and their observers keyed by string. The observers map
         * is internal, so callers outside the module see only user and readers.
         */
        class HasReaders(
            val user: UserConfig,
            val readers: List<CardReaderState>,
            internal val observers: Map<String, CardReaderStateObserver>
        ) : State() {
            override fun toString(): String = "HasReaders"
        }
    }

    /**
     * As with State, each toString is just the action name, so payloads such as reader info or
     * user config stay out of logs.
     */
    sealed class Action {
        object Start : Action() {
            override fun toString(): String = "Start"
        }

        object Stop : Action() {
            override fun toString(): String = "Stop"
        }

        /**
         * Save carries an already built Reader, while Forget identifies the reader by its tag
         * alone.
         */
        class Save(val tag: String, val info: CardReaderInfo, val reader: Reader) :
            Action() {
            override fun toString(): String = "Save"
        }

        class Forget(val tag: String) : Action() {
            override fun toString(): String = "Forget"
        }

        class ReaderStateChanged(val state: CardReaderState) :
            Action() {
            override fun toString(): String = "ReaderStateChanged"
        }

        /**
         * The user is nullable, so this action can report that a profile is absent as well as that
         * it changed.
         */
        class ProfileStateChanged(val user: UserConfig?) :
            Action() {
            override fun toString(): String = "ProfileStateChanged"
        }

        /**
         * Unlike Save, this carries only tag and info pairs with no Reader objects; the
         * readerFactory built in create() makes a Reader from exactly such a pair.
         */
        class RestoreReaders(
            val readers: List<Pair<String, CardReaderInfo>>,
            val user: UserConfig
        ) :
            Action() {
            override fun toString(): String = "RestoreReaders"
        }
    }

    val offlineReaderValidator: OfflineReaderValidator

    fun action(action: Action)

    /**
     * Fully qualified because the nested sealed State above shadows the commons State type within
     * this interface.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    val pairingManager: PairingManager

    val transactionsManager: TransactionsManager

    val paymentAccessibilityManager: PaymentsAccessibilityManager

    companion object {
        fun create(
            context: Context,
            bluetooth: Bluetooth,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            analytics: Analytics,
            translations: Translations,
            locationInfo: LocationInfo,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            isUatMode: Boolean
        ): ReadersManager {
            // Every component built below receives this same loop, so all of them schedule their
            // work on the readers events loop.
            val loop = EventsLoop.readers
            val readerTouchV1Manager = DatecsReaderTouchV1Manager.create(context, analytics, loop)
            // This flag decides whether a connection availability checker exists; it later makes
            // both the transactions manager and the pairing manager receive null.
            val isReaderTouch = readerTouchV1Manager.info.isDatecsReaderTouchHardware
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val storage = Storage.create(context, appInfo.deviceId)
            val userConfigState = merchantConfig.userConfigState
            val v3betaFlagManager: V3ReaderBetaFlagManager = V3ReaderBetaFlagManager.create()
            // The holder and the beta flag manager are shared: the holder goes to both the
            // transactions manager and the implementation, and the flag manager to the holder, the
            // pairing manager and the implementation.
            val availableReadersHolder = AvailableReadersHolder.create(v3betaFlagManager)
            // No connection availability checker on Datecs Reader Touch hardware
            val connectionAvailabilityChecker: ReaderConnectionAvailabilityCheckerImpl? =
                if (!isReaderTouch) ReaderConnectionAvailabilityCheckerImpl(loop, bluetooth) else null

            // Built before the configurator and the validator because both need its
            // offlinePaymentManager, and its own state managers are appended to the list further
            // down.
            val transactionsManager = TransactionsManager.create(
                context,
                networkModule,
                appInfo,
                locationInfo,
                merchantConfig,
                analytics,
                translations,
                availableReadersHolder,
                connectionAvailabilityChecker,
                readerTouchV1Manager.transactionAccessibilityFactory,
                offlineConfigurationStorage,
                isUatMode
            )

            // Kept in a local rather than inlined in the list because
            // ReaderConfigurationAnalyticsReporter also needs this same instance.
            val readerConfigurator = ReaderConfiguratorImpl(
                storage.configuration,
                networkModule,
                appInfo,
                Platform,
                locationInfo,
                merchantConfig.userConfigState,
                translations,
                loop,
                transactionsManager.offlinePaymentManager
            )

            // Mutable because more managers are appended after these eleven; ReadersManagerImpl
            // receives the list in this order.
            val stateManagers = mutableListOf<ReaderStateManager>(
                DatecsReaderAuthorizer(storage.encryptionKeys, loop),
                readerConfigurator,
                ReaderConfiguratorStarter(networkModule, loop),
                DatecsSoftwareUpdaterStarter(networkModule, loop),
                DatecsKnockerUpper(storage.encryptionKeys, loop),
                DatecsUpdateDescriptorsFetcherImpl(
                    networkModule,
                    translations,
                    loop,
                    UpdateDebugger.updateDebugger
                ),
                DatecsSoftwareUpdaterImpl(
                    storage.update,
                    networkModule,
                    appInfo,
                    Platform.info,
                    locationInfo,
                    loop
                ),
                DatecsSleepMonitor(loop),
                DatecsStayAwakeMonitor(
                    powerManager,
                    loop
                ),
                ReaderConfigurationAnalyticsReporter(
                    readerConfigurator,
                    analytics,
                    loop, appInfo,
                    Platform.clock
                ),
                ReaderResetReporter(analytics, loop, appInfo)
            )

            // The transactions manager's state managers come next, then the build-specific ones,
            // so both always sit after the eleven listed above.
            stateManagers.addAll(transactionsManager.stateManagers + BuildSpecificStateManagers.list(loop, storage))

            // This single USB manager is shared by the reader factory, the pairing manager and the
            // USB analytics started below.
            val usbManager = UsbManager.create(context)
            // Readers are built on demand from a tag and reader info.
            val readerFactory: (String, CardReaderInfo) -> Reader = { tag, info ->
                Reader.create(
                    context, readerTouchV1Manager, bluetooth, tag, info,
                    userConfigState, usbManager, transactionsManager
                )
            }
            // The observer factory holds one update reporter for every observer it creates.
            val observersFactory = readerObserversFactory(
                analytics, context, storage, translations, loop, transactionsManager
            )

            // A function of the manager, because the manager does not exist yet; the
            // implementation supplies itself when it builds its pairing manager.
            val pairingManagerFactory = { manager: ReadersManager ->
                PairingManager.create(
                    context, manager, analytics, storage.encryptionKeys, bluetooth, userConfigState, loop,
                    connectionAvailabilityChecker, usbManager, v3betaFlagManager, transactionsManager
                )
            }

            // These two calls run as side effects of create(): the USB feature reacts to the user
            // config state, and USB analytics starts immediately.
            UsbFeatureManager.onUserConfigReady(context, userConfigState)
            UsbManagerAnalytics.create(usbManager, analytics).start()

            val offlineReaderValidator = OfflineReaderValidator.create(
                transactionsManager.offlinePaymentManager, storage,
                offlineConfigurationStorage, merchantConfig, transactionsManager.paymentConfigurationManager, Platform
            )

            // From here on, the manager and the transactions manager depend on each other only
            // through the calls that follow.
            val manager = ReadersManagerImpl(
                stateManagers,
                transactionsManager,
                availableReadersHolder,
                readerTouchV1Manager.accessibilityManager,
                storage.readers,
                readerFactory,
                observersFactory,
                pairingManagerFactory,
                userConfigState,
                loop,
                v3betaFlagManager,
                offlineReaderValidator
            )

            // Injection happens after construction because the Touch V1 manager was needed to
            // build the manager in the first place.
            readerTouchV1Manager.inject(manager, transactionsManager)
            // Skipped on Reader Touch hardware, where no checker was built. The checker starts
            // observing the state only once the manager exists.
            connectionAvailabilityChecker?.onReadersManagerStateReady(manager.state.asFlow(loop))
            return manager
        }
    }
}
