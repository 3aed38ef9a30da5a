/*
 * Exposes the card reader feature to the SDK through one companion object that answers for
 * prerequisites, screens, headless calls and the feature lifecycle. setup must run first to fetch
 * the network and user modules. internalInit then builds the readers, refunds and notification
 * managers once, stores them in the shared delegate, and registers several of them as singletons
 * in the global context. The manager getters forward to that delegate and throw
 * CardReaderFeatureNotInitializedException until it exists. Actions are matched on their concrete
 * CardReaderAction type to decide which permissions, screen or headless result apply.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.error.TorlatroApiError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineAvailabilityValidator
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetOfflinePaymentLimitsResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetOfflinePaymentsResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetTotalStoredAmountResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ObserveOfflineEventResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.VerifyOfflinePaymentReadinessResult
import com.torlatro.sdk.feature.cardreader.payment.offline.api.VerifyOfflinePaymentSupportResult
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactory
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.applink.isActionValid
import com.torlatro.sdk.feature.cardreader.ui.applink.toAppLinkReaderPairData
import com.torlatro.sdk.feature.cardreader.ui.devmode.payment.DevModeCardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.devmode.refund.DevModeCardRefundActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import com.torlatro.sdk.feature.cardreader.ui.readers.TouchReaderInfoSettings
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundsActivity
import com.torlatro.sdk.feature.cardreader.ui.settings.TerminalTippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.TippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.v3.V3TippingSettingsFragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroApiResult
import com.torlatro.sdk.ui.TorlatroResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds the single feature instance shared across threads. initSdk writes it once under a lock,
 * while the getters and InternalDependencyHolder.instance read it without locking, so it is
 * volatile to make the write visible to them.
 */
@Volatile
internal var delegate: CardReaderFeatureImpl? = null

/**
 * Lists the managers and version data the feature exposes. The companion implements it by
 * forwarding to CardReaderFeatureImpl, which implements it directly.
 */
internal interface CardReaderFeature {
    val barcodeScannerManager: BarcodeScannerManager
    val readersManagerState: State<ReadersManager.State>
    val pairingManager: PairingManager
    val transactionsManager: TransactionsManager
    val refundsManager: RefundsManager
    val bluetooth: Bluetooth
    val userModule: UserModule
    val versionCode: Int
    val versionName: String
    val paymentsAccessibilityManager: PaymentsAccessibilityManager
    val offlineReaderValidator: OfflineReaderValidator

    companion object Configuration : CardReaderFeature, FeatureConf, DevModeFeature {
        /**
         * Filled by setup and read by initSdk, so setup must run before internalInit; otherwise
         * the lateinit access throws.
         */
        private lateinit var networkModule: NetworkModule

        /**
         * Also set by setup. It is the only exposed member not forwarded to delegate, so it is
         * readable before initialization.
         */
        override lateinit var userModule: UserModule

        /**
         * Same text as CardReaderFeatureImpl.ID, and the featureId every CardReaderAction reports.
         */
        override val ID = "CardReaderPayments"

        /**
         * Each getter from here on returns the delegate's value, or throws when internalInit has
         * not completed.
         */
        override val versionName: String
            get() = delegate?.versionName ?: throw CardReaderFeatureNotInitializedException()

        override val barcodeScannerManager
            get() = delegate?.barcodeScannerManager ?: throw CardReaderFeatureNotInitializedException()

        override val readersManagerState
            get() = delegate?.readersManagerState ?: throw CardReaderFeatureNotInitializedException()

        override val pairingManager
            get() = delegate?.pairingManager ?: throw CardReaderFeatureNotInitializedException()

        override val refundsManager
            get() = delegate?.refundsManager ?: throw CardReaderFeatureNotInitializedException()

        override val transactionsManager
            get() = delegate?.transactionsManager ?: throw CardReaderFeatureNotInitializedException()

        override val bluetooth
            get() = delegate?.bluetooth ?: throw CardReaderFeatureNotInitializedException()

        override val paymentsAccessibilityManager: PaymentsAccessibilityManager
            get() = delegate?.paymentsAccessibilityManager ?: throw CardReaderFeatureNotInitializedException()

        override val offlineReaderValidator: OfflineReaderValidator
            get() = delegate?.offlineReaderValidator ?: throw CardReaderFeatureNotInitializedException()

        override val versionCode: Int
            get() = delegate?.versionCode ?: throw CardReaderFeatureNotInitializedException()

        /**
         * In dev mode only Settings has prerequisites: payment scope authorization, plus location
         * and Bluetooth permissions and system features off a terminal. Payments, refunds and
         * every other action need nothing.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> {
            return when {
                action is CardReaderAction.Settings -> {
                    buildList {
                        add(Prerequisite.Authentication.Granted(Scope.Payment))
                        if (!Build.isTorlatroTerminal()) {
                            add(Prerequisite.Permission.Location)
                            add(Prerequisite.SystemFeature.Location)
                            add(Prerequisite.Permission.Bluetooth)
                            add(Prerequisite.SystemFeature.Bluetooth)
                        }
                    }
                }
                action is CardReaderAction.Payment || action is CardReaderAction.OfflinePayment -> emptyList()
                action is CardReaderAction.Refund -> emptyList()
                else -> emptyList()
            }
        }

        /**
         * Only Settings, Payment, OfflinePayment and Refund have a dev mode screen. Any other
         * action throws AssertionError.
         */
        override fun devModeScreen(action: Action): Fragment {
            return when {
                action is CardReaderAction.Settings -> {
                    // When Build.isTorlatroTerminal() is true the touch reader info screen is
                    // shown instead of the reader list.
                    if (Build.isTorlatroTerminal()) TouchReaderInfoSettings()
                    else CardReadersActivity()
                }
                action is CardReaderAction.Payment || action is CardReaderAction.OfflinePayment -> DevModeCardPaymentActivity()
                action is CardReaderAction.Refund -> DevModeCardRefundActivity()
                else -> throw AssertionError("Action is not CardReaderAction: $action")
            }
        }

        /**
         * Builds the feature graph once. ReadersManager supplies the transactions, pairing,
         * accessibility and offline validator objects, so it is created before the delegate.
         * networkModule and userModule must already have been set by setup.
         */
        private fun initSdk(
            context: Context,
            registration: ServiceProvider,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            locationInfoController: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            isDebug: Boolean,
            analyticsWhileRoaming: Boolean = false,
            config: ExternalConfig? = null,
            globalContext: TorlatroGlobalContext.Initializer,
            isUatMode: Boolean,
        ) {
            // Fast path that skips locking. The check is repeated inside the lock, because two
            // threads can both pass this line before either one assigns delegate.
            if (delegate != null) return
            // The labelled this is the companion object itself, so every initSdk call locks on the
            // same monitor.
            synchronized(Companion@this) {
                if (delegate == null) {
                    // Translations and the user config repository both read the merchant's
                    // userConfigState.
                    val translations = Translations.create(context, merchantConfig.userConfigState)
                    val bluetooth = Bluetooth.create(context)
                    val barcodeScannerManager = BarcodeScannerManager.create()
                    val offlineConfigurationStorage = OfflineConfigurationStorage.create(context)

                    val readersManager = ReadersManager.create(
                        context = context,
                        bluetooth = bluetooth,
                        networkModule = networkModule,
                        appInfo = appInfo,
                        merchantConfig = merchantConfig,
                        authStateProvider = authStateProvider,
                        analytics = analytics,
                        translations = translations,
                        locationInfo = locationInfoController,
                        offlineConfigurationStorage = offlineConfigurationStorage,
                        isUatMode = isUatMode,
                    )
                    val updateNotificationManager =
                        UpdateNotificationManager(context, readersManager, NotificationFactory.create(context))

                    val refundsManager = RefundsManager.create(
                        merchantConfig = merchantConfig,
                        networkModule = networkModule,
                        appInfo = appInfo,
                        locationInfo = locationInfoController,
                        translations = translations
                    )
                    val analyticsReporter = InternalAnalyticsReporter.create(analytics)
                    val userConfigRepository = UserConfigRepository.create(merchantConfig.userConfigState)
                    // delegate becomes visible to other threads at this assignment, before the
                    // global context registrations below have run.
                    delegate = CardReaderFeatureImpl(
                        translations = translations,
                        bluetooth = bluetooth,
                        transactionsManager = readersManager.transactionsManager,
                        barcodeScannerManager = barcodeScannerManager,
                        pairingManager = readersManager.pairingManager,
                        refundsManager = refundsManager,
                        analyticsReporter = analyticsReporter,
                        userConfigRepository = userConfigRepository,
                        userModule = userModule,
                        readersManager = readersManager,
                        notificationManager = updateNotificationManager,
                        locationInfoController = locationInfoController,
                        eventsLoop = EventsLoop.background,
                        appInfo = appInfo,
                        offlineReaderValidator = readersManager.offlineReaderValidator,
                    )

                    // Each instance is resolved now and handed out as a singleton by the global context
                    val accessibilityDelegate = readersManager.paymentAccessibilityManager.delegate
                    // checkNotNull sits inside the factory lambda. A missing accessibility
                    // delegate therefore fails when the lambda is invoked, not during initSdk.
                    globalContext.single(KeyTag(PaymentsAccessibilityDelegate::class.java)) { _, _ ->
                        checkNotNull(accessibilityDelegate)
                    }

                    val paymentSettings = readersManager.transactionsManager.paymentSettings
                    globalContext.single(KeyTag(PaymentConfigurationManager::class.java)) { _, _ ->
                        paymentSettings
                    }

                    val forwardPaymentManager =
                        readersManager.transactionsManager.offlinePaymentManager.forwardPaymentManager
                    globalContext.single(KeyTag(ForwardPaymentManager::class.java)) { _, _ ->
                        forwardPaymentManager
                    }

                    val offlinePaymentManager = readersManager.transactionsManager.offlinePaymentManager
                    globalContext.single(KeyTag(OfflinePaymentManager::class.java)) { _, _ ->
                        offlinePaymentManager
                    }

                    globalContext.single(KeyTag(UpdateNotificationManager::class.java)) { _, _ ->
                        updateNotificationManager
                    }

                    // Copied to a local so that the lambda captures the module value rather than
                    // reading the lateinit property later.
                    val network = networkModule
                    globalContext.single(KeyTag(NetworkModule::class.java)) { _, _ -> network }
                }
            }
        }

        /**
         * The register must be a ModuleStore, and both modules must be present; otherwise this
         * throws, and initSdk cannot run without them.
         */
        override fun setup(register: Register) {
            if (register !is ModuleStore) error("Register is not implemented correctly.")

            register.fetch(NetworkModule::class.java).let {
                if (it is NetworkModule) networkModule = it else throw IllegalStateException("No module found for: ${NetworkModule::class.java}")
            }

            register.fetch(UserModule::class.java).let {
                if (it is UserModule) userModule = it else throw IllegalStateException("No module found for: ${UserModule::class.java}")
            }
        }

        /**
         * Prerequisites checked before an action runs, listed in the order of the add calls. Any
         * action not matched here requires nothing.
         */
        override fun requirements(action: Action): List<Prerequisite> {
            return when {
                // Settings asks only for authorization on a Torlatro Terminal, and adds location and
                // Bluetooth permission elsewhere. Unlike the dev mode list, it does not require
                // the Bluetooth system feature.
                action is CardReaderAction.Settings -> buildList {
                    add(Prerequisite.Authentication.Granted(Scope.Payment))
                    if (!Build.isTorlatroTerminal()) {
                        add(Prerequisite.Permission.Location)
                        add(Prerequisite.SystemFeature.Location)
                        add(Prerequisite.Permission.Bluetooth)
                    }
                }
                action is CardReaderAction.Payment -> buildList {
                    add(Prerequisite.SystemFeature.Network)
                    add(Prerequisite.Authentication.Granted(Scope.Payment))
                    // Payment requires location on every device. Only Bluetooth is skipped on a
                    // Torlatro Terminal.
                    add(Prerequisite.Permission.Location)
                    add(Prerequisite.SystemFeature.Location)
                    if (!Build.isTorlatroTerminal()) {
                        add(Prerequisite.Permission.Bluetooth)
                    }
                }
                action is CardReaderAction.OfflinePayment -> buildList {
                    // Offline payment accepts an expired payment authorization. It asks for
                    // network only when the offline payment manager says so for this processing
                    // mode and for whether an offline configuration was found. Reading
                    // transactionsManager here throws if the feature is not initialized.
                    add(Prerequisite.Authentication.Granted(Scope.Payment, ignoreExpiry = true))
                    add(Prerequisite.Permission.Location)
                    add(Prerequisite.SystemFeature.Location)
                    if (!Build.isTorlatroTerminal()) {
                        add(Prerequisite.Permission.Bluetooth)
                    }
                    if (transactionsManager.offlinePaymentManager.isNetworkPrerequisite(
                            action.processingMode,
                            transactionsManager.paymentConfigurationManager.isOfflineConfigFound
                        )
                    ) {
                        add(Prerequisite.SystemFeature.Network)
                    }
                }
                // Refund is the only action that asks for elevated authorization, in refund scope.
                // It requires location on every device and Bluetooth on none.
                action is CardReaderAction.Refund -> listOf(
                    Prerequisite.SystemFeature.Network,
                    Prerequisite.Authentication.Elevated(Scope.Refund),
                    Prerequisite.Permission.Location,
                    Prerequisite.SystemFeature.Location
                )
                // Retrieving a transaction needs only network and payment authorization.
                action is CardReaderAction.Transaction -> buildList {
                    add(Prerequisite.SystemFeature.Network)
                    add(Prerequisite.Authentication.Granted(Scope.Payment))
                }
                // Requires the same as Settings plus network.
                action is CardReaderAction.DirectPair -> buildList {
                    add(Prerequisite.SystemFeature.Network)
                    add(Prerequisite.Authentication.Granted(Scope.Payment))
                    if (!Build.isTorlatroTerminal()) {
                        add(Prerequisite.Permission.Location)
                        add(Prerequisite.SystemFeature.Location)
                        add(Prerequisite.Permission.Bluetooth)
                    }
                }
                // Every offline query needs only payment authorization, with expiry ignored.
                action is CardReaderAction.Offline -> buildList {
                    add(Prerequisite.Authentication.Granted(Scope.Payment, ignoreExpiry = true))
                }
                else -> emptyList()
            }
        }

        override fun start() {
            // The message lambda of checkNotNull throws CardReaderFeatureNotInitializedException
            // itself, so an uninitialized feature raises that exception instead of
            // IllegalStateException.
            checkNotNull(delegate) { throw CardReaderFeatureNotInitializedException() }
            delegate?.start()
        }

        override fun stop() {
            checkNotNull(delegate) { throw CardReaderFeatureNotInitializedException() }
            delegate?.stop()
        }

        /**
         * Only Transaction is handled here. The coroutine suspends until the refunds manager calls
         * back, and the callback resumes it with Completed or Failed. Every other action goes to
         * the default FeatureConf implementation.
         */
        override suspend fun headless(action: Action): TorlatroResult {
            return when (action) {
                is CardReaderAction.Transaction -> suspendCancellableCoroutine { continuation ->
                    refundsManager.retrieveCardPayment(action.referenceId, retrieveTransactionCallbackBuilder(continuation))
                }
                else -> super<FeatureConf>.headless(action)
            }
        }

        /**
         * Answers the offline queries synchronously. Any exception thrown while answering,
         * including the not-initialized exception from the getters, is turned into an Unknown API
         * error.
         */
        override fun headlessApi(action: Action): TorlatroApiResult {
            return try {
                when (action) {
                    is CardReaderAction.Offline.ObserveOfflineEvents -> ObserveOfflineEventResult.Completed(transactionsManager.offlinePaymentManager.offlineEventFlow)
                    is CardReaderAction.Offline.VerifyOfflinePaymentSupport -> {
                        // Any result other than Failed counts as supported, so a successful
                        // payload carries true.
                        val offlineConfig = transactionsManager.paymentConfigurationManager.readerV3OfflineConfiguration

                        when (val accountResult = transactionsManager.offlinePaymentManager.checkAccountEligible(offlineConfig)) {
                            is OfflineAvailabilityValidator.ApiResult.Failed -> VerifyOfflinePaymentSupportResult.Failed(accountResult.reason)
                            else -> VerifyOfflinePaymentSupportResult.Completed(VerifyOfflinePaymentSupportResult.Payload(true))
                        }
                    }
                    is CardReaderAction.Offline.VerifyOfflinePaymentReadiness -> {
                        // Reader support is checked first. The amount and offline configuration
                        // are checked only when the reader passes, and the first failure reason
                        // found is the one returned.
                        when (val readerResult = offlineReaderValidator.isReaderSupported()) {
                            is OfflineReaderValidator.ApiResult.Failed -> VerifyOfflinePaymentReadinessResult.Failed(readerResult.reason)
                            else -> {
                                val offlineConfig = transactionsManager.paymentConfigurationManager.readerV3OfflineConfiguration
                                when (val availabilityStatus = transactionsManager.offlinePaymentManager.checkAvailability(action.amount, offlineConfig)) {
                                    is OfflineAvailabilityValidator.ApiResult.Failed -> VerifyOfflinePaymentReadinessResult.Failed(availabilityStatus.reason)
                                    else -> VerifyOfflinePaymentReadinessResult.Completed(VerifyOfflinePaymentReadinessResult.Payload(true))
                                }
                            }
                        }
                    }
                    is CardReaderAction.Offline.GetOfflinePaymentLimits -> {
                        // Fall back to the default limits when no custom limits are set
                        transactionsManager.offlinePaymentManager.customLimits?.run { GetOfflinePaymentLimitsResult.Completed(this) }
                            ?: transactionsManager.paymentConfigurationManager.defaultOfflinePaymentLimits?.run { GetOfflinePaymentLimitsResult.Completed(this) }
                            ?: GetOfflinePaymentLimitsResult.Failed(OfflineCardFailureReason.OfflinePaymentLimitsNotAvailable())
                    }
                    is CardReaderAction.Offline.GetTotalStoredAmount -> {
                        GetTotalStoredAmountResult.Completed(GetTotalStoredAmountResult.Payload(totalAmount = transactionsManager.offlinePaymentManager.totalStoredAmount))
                    }
                    is CardReaderAction.Offline.GetOfflinePayments -> GetOfflinePaymentsResult.Completed(transactionsManager.offlinePaymentManager.offlinePayments)
                    else -> {
                        // Any action outside the offline set yields ActionNotFound.
                        TorlatroApiError(TorlatroSDKFailureReason.ActionNotFound)
                    }
                }
            } catch (ex: Exception) {
                TorlatroApiError(FailureReason.Unknown)
            }
        }

        /**
         * Entry point called by the SDK. It forwards to initSdk, which returns at once on repeated
         * calls.
         */
        override fun internalInit(
            context: Context,
            serviceProvider: ServiceProvider,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            isDebug: Boolean,
            analyticsWhileRoaming: Boolean,
            config: ExternalConfig?,
            globalContext: TorlatroGlobalContext.Initializer,
            isUatMode: Boolean,
        ) {
            initSdk(
                context,
                serviceProvider,
                merchantConfig,
                authStateProvider,
                locationInfo,
                analytics,
                appInfo,
                isDebug,
                analyticsWhileRoaming,
                config,
                globalContext,
                isUatMode,
            )
        }

        /**
         * Bridges the refunds manager callback into the suspended coroutine: a payload resumes it
         * with Completed and a reason resumes it with Failed.
         */
        private fun retrieveTransactionCallbackBuilder(continuation: CancellableContinuation<TorlatroResult>): RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
            return object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                override fun onSuccess(payload: CardPaymentPayload) {
                    continuation.resume(RetrieveResult.Completed(payload))
                }

                override fun onFailure(reason: RetrieveCardPaymentFailureReason) {
                    continuation.resume(RetrieveResult.Failed(reason))
                }
            }
        }

        /**
         * A DirectPair is valid only when its uri passes the app link check. Every other action is
         * treated as valid.
         */
        override fun isActionValid(action: Action): Boolean {
            return when (action) {
                is CardReaderAction.DirectPair -> action.uri.isActionValid()
                else -> action !is CardReaderAction.DirectPair
            }
        }

        /**
         * Picks the screen for UI actions. Headless, offline and Transaction actions reach the
         * last branch and throw AssertionError.
         */
        override fun screen(action: Action): Fragment =
            when {
                action is CardReaderAction.Settings -> {
                    if (Build.isTorlatroTerminal()) TouchReaderInfoSettings()
                    else CardReadersActivity()
                }
                action is CardReaderAction.TippingSettings -> {
                    // The V1 and V2 models share the older tipping screen, the V3 model has its
                    // own, and any model not listed throws.
                    when (action.readerModel) {
                        ReaderModel.DatecsV1,
                        ReaderModel.DatecsV2 -> {
                            TippingSettingsFragment.newInstance(action.marketUri, action.showRefundTipToggle)
                        }
                        ReaderModel.DatecsV3 -> {
                            V3TippingSettingsFragment.newInstance(action.marketUri, action.showRefundTipToggle)
                        }
                        // The Touch reader has a tipping screen only on a Torlatro Terminal;
                        // elsewhere this throws.
                        ReaderModel.DatecsTouchV1 -> {
                            if (Build.isTorlatroTerminal()) TerminalTippingSettingsFragment.newInstance(action.marketUri)
                            else throw AssertionError("Invalid TippingSettings Action: $action")
                        }
                        else -> throw AssertionError("Invalid TippingSettings Action: $action")
                    }
                }
                // Online and offline payments open the same payment screen.
                action is CardReaderAction.Payment || action is CardReaderAction.OfflinePayment -> CardPaymentActivity()
                action is CardReaderAction.Refund -> RefundsActivity()
                // Opens the readers screen with the pairing data from the app link, if it can be read
                action is CardReaderAction.DirectPair -> {
                    action.uri.toAppLinkReaderPairData()
                        ?.let { CardReadersActivity.newInstance(it) } ?: CardReadersActivity()
                }
                else -> throw AssertionError("Action is not CardReaderAction: $action")
            }
    }
}
