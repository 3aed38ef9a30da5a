/*
 * Assembles the card-reader payment layer and defines the contract callers use to run card
 * transactions. `create` builds shared services first: offline storage, the offline payment
 * manager, validators and the payment configuration manager. It then wires them into a
 * per-transaction factory lambda and an ordered list of reader state managers, and hands both to
 * `TransactionsManagerImpl`. Every component that takes an events loop receives the same lazily
 * created "transactions" loop through `eventsLoop`. Callers send `Action`s, either
 * `ScheduleTransaction` or `TransactionFinished` by id, and observe `State`, which is `Empty` or
 * `HasTransaction` with active and finished lists.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.content.Context
import androidx.work.WorkManager
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineCustomLimitsStorage
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManagerDeserializerImpl
import com.torlatro.sdk.feature.cardreader.payment.configuration.TippingSettingsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionFinishedReporter
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/**
 * Transactions manager
 */
internal interface TransactionsManager {

    /**
     * Feature flags are single bits meant to be combined into a `PaymentFeatures` mask with
     * bitwise or; for example, tipping plus login gives 1 or 8 = 9. `FEATURE_REPEAT_PAYMENTS` is 1
     * shl 32, so the mask needs the full Long range.
     */
    companion object {
        /**
         * [PaymentFeatures] to enable tipping
         */
        const val FEATURE_TIPPING = 1L

        /**
         * [PaymentFeatures] to enable instalments
         */
        const val FEATURE_INSTALMENTS = 4L

        /**
         * [PaymentFeatures] to enable login
         */
        const val FEATURE_LOGIN = 8L

        /**
         * [PaymentFeatures] to enable repeat payments
         */
        const val FEATURE_REPEAT_PAYMENTS = 4294967296L

        /**
         * Creates new Transactions manager
         *
         * @param context application context
         * @param networkModule network module
         * @param appInfo application info
         * @param locationInfo location info
         * @param merchantConfig merchant configuration
         * @param analytics analytics
         * @param translations translations
         * @param readersProviderHolder readers provider
         * @param readerConnectionAvailabilityChecker reader connection availability checker
         * @param transactionAccessibilityFactory factory for creating payment accessibility
         * @param offlineConfigurationStorage storage of configuration for offline processing mode payments
         * @param isUatMode UAT mode flag passed to the payment configuration manager
         * @return new transactions manager
         */
        fun create(
            context: Context,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            locationInfo: LocationInfo,
            merchantConfig: MerchantConfig,
            analytics: Analytics,
            translations: Translations,
            readersProviderHolder: AvailableReadersProvider,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            transactionAccessibilityFactory: TransactionAccessibilityFactory,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            isUatMode: Boolean,
        ): TransactionsManager {
            // The WorkManager singleton for this context goes only to `OfflinePaymentManager`, the
            // one component here that schedules background work.
            val workManager = WorkManager.getInstance(context)

            // `eventsLoop` is a companion getter backed by a lazy value, so using it here, before
            // its declaration, is valid. The first access creates the "transactions" loop, and
            // every later reference in this method returns that same instance.
            val transactionReporter = TransactionAnalyticsReporter.invoke(analytics, merchantConfig.userConfigState, eventsLoop)

            // The store-and-forward reporter is shared by the offline payment manager and the
            // offline transaction validator, so both report through one object.
            val storeAndForwardReporter = StoreAndForwardAnalyticsReporter.invoke(analytics)

            // These three context-backed stores are created once per manager and passed only into
            // `OfflinePaymentManager`, which owns them from then on.
            val offlinePaymentDatabase = OfflinePaymentDatabase.create(context)
            val offlineLimitsStorage = OfflineLimitationsStorage.create(context)
            val customLimitsStorage = OfflineCustomLimitsStorage.create(context)

            // The `Platform` object is held in a local so that attestation and the offline payment
            // manager get the same platform reference.
            val offlineAttestationPlatform = Platform

            // Debug mode is fixed to false here rather than taken from a parameter, so attestation
            // always runs in its non-debug configuration.
            val attestationOfflineAttestation = OfflineAttestation.create(
                context = context,
                platform = offlineAttestationPlatform,
                isDebug = false,
            )

            // The offline payment manager is the hub for offline processing. It must exist before
            // the configuration manager, the offline validator, the authorizer, the validator and
            // the impl, because each of them receives this single instance.
            val offlinePaymentManager = OfflinePaymentManager.create(
                workManager,
                merchantConfig,
                eventsLoop,
                offlinePaymentDatabase,
                offlineLimitsStorage,
                customLimitsStorage,
                attestationOfflineAttestation,
                networkModule,
                offlineAttestationPlatform,
                offlineConfigurationStorage,
                storeAndForwardReporter,
            )

            // Both validators are built once and shared: every transaction from the factory uses
            // them, and `GratuityManagerImpl` uses the same gratuity validator.
            val paymentMethodValidator = PaymentMethodValidatorImpl(translations)
            val gratuityValidator = CardGratuityValidator.create()

            // Tipping settings storage is passed only to the configuration manager, which combines
            // it with the downloaded configuration.
            val tippingSettingsStorage = TippingSettingsStorage.create(context)
            val paymentConfigurationReporter = PaymentConfigurationAnalyticsReporter.invoke(analytics)
            val paymentConfigurationDeserializer = PaymentConfigurationManagerDeserializerImpl()
            // Configuration is persisted to `payment.config` in the app's private files directory.
            // The manager also receives the offline payment manager and offline configuration
            // storage so it can push offline-related settings to them.
            val configManager = PaymentConfigurationManager.create(
                appInfo,
                Platform,
                File(context.filesDir, "payment.config"),
                networkModule,
                merchantConfig.userConfigState,
                tippingSettingsStorage,
                paymentConfigurationReporter,
                PaymentConfigurationDebugger.paymentConfigurationDebugger,
                offlinePaymentManager,
                offlineConfigurationStorage,
                paymentConfigurationDeserializer,
                isUatMode,
            )

            // The fast contactless manager is handed only to `ReaderTransactionAuthorizer`.
            val fastContactlessManager = FastContactlessManager.create()
            // This validator is built after `offlinePaymentManager` because it depends on it. It
            // is shared between the transaction factory and `GratuityManagerImpl`, so online and
            // gratuity checks see the same offline rules.
            val offlineTransactionValidator = OfflineTransactionValidator.create(translations, offlinePaymentManager, storeAndForwardReporter)

            // Each call builds a fresh `Transaction` for the given id and reference. The shared
            // reporter, validators, translations and reader providers are captured once.
            // `configManager.state` is read at call time, so every transaction gets that manager's
            // current state object rather than a copy taken at startup.
            val factory = { transactionId: UUID, reference: TransactionReference ->
                Transaction.create(
                    id = transactionId,
                    reference = reference,
                    paymentConfigurationState = configManager.state,
                    availableReadersProviderHolder = readersProviderHolder,
                    transactionAnalyticsReporter = transactionReporter,
                    readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker,
                    paymentMethodValidator = paymentMethodValidator,
                    offlineTransactionValidator = offlineTransactionValidator,
                    gratuityValidator = gratuityValidator,
                    translations = translations,
                )
            }

            // The calendar factory runs on `EventsLoop.background`, not on the transactions loop.
            // It is shared by the authorizer, the validator and the Datecs initializer, so all
            // three derive dates from one configuration source.
            val calendarFactory = CalendarFactory(merchantConfig.userConfigState, EventsLoop.background)
            // The timeout beta-flag manager reads the user config state on the transactions loop
            // and is shared by the authorizer, the validator and the finished reporter.
            val networkTimeoutsBetaFlagManager = NetworkTimeoutBetaFlagManager.create(merchantConfig.userConfigState, eventsLoop)
            // The nineteen managers are kept in this order in a mutable list, and every one of
            // them receives `eventsLoop`. Authorizer, validator and
            // `DatecsTransactionFinishedReporter` also share `transactionReporter` and
            // `networkTimeoutsBetaFlagManager`, so their analytics and timeouts stay consistent.
            val stateManagers = mutableListOf(
                ReaderTransactionAuthorizer(
                    networkModule,
                    appInfo,
                    Platform,
                    locationInfo,
                    translations,
                    eventsLoop,
                    merchantConfig.userConfigState,
                    transactionReporter,
                    fastContactlessManager,
                    calendarFactory,
                    offlinePaymentManager,
                    networkTimeoutsBetaFlagManager,
                ),
                ReaderTransactionValidator(
                    networkModule,
                    appInfo,
                    Platform,
                    locationInfo,
                    merchantConfig.userConfigState,
                    translations,
                    eventsLoop,
                    transactionReporter,
                    calendarFactory,
                    offlinePaymentManager,
                    networkTimeoutsBetaFlagManager,
                ),
                ReaderTransactionSignatureCollector(
                    networkModule,
                    appInfo,
                    Platform,
                    locationInfo,
                    translations,
                    eventsLoop,
                ),
                ReaderTransactionPinEntranceAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionOnlinePinEntranceAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionSCAAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionHerdAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionTracesManager(eventsLoop),
                RemoveCardMessageManager(translations, eventsLoop),
                TransactionApprovedMessageManager(translations, eventsLoop),
                ThankYouMessageManager(translations, eventsLoop),
                PaymentCanceledMessageManager(translations, eventsLoop),
                GratuityManagerImpl(gratuityValidator, offlineTransactionValidator, translations, eventsLoop),
                InstallmentManagerImpl(translations, eventsLoop),
                TransactionPaymentMessagesManager.invoke(eventsLoop),
                DatecsDescriptorsFetcher(translations, eventsLoop),
                DatecsTransactionsInitializer.invoke(networkModule, calendarFactory, translations, eventsLoop),
                DatecsTransactionFinishedReporter(
                    appInfo,
                    Platform,
                    locationInfo,
                    eventsLoop,
                    transactionReporter,
                    networkTimeoutsBetaFlagManager,
                ),
                ReaderTransactionMonitor(eventsLoop),
            )

            // configManager fills two constructor parameters, so both configuration properties
            // resolve to one object.
            return TransactionsManagerImpl(
                stateManagers,
                configManager,
                offlinePaymentManager,
                configManager,
                eventsLoop,
                factory,
                transactionAccessibilityFactory,
            )
        }

        /**
         * Events loop this manager uses
         */
        internal val eventsLoop: EventsLoop get() = transactionsEventsLoop.value
    }

    /**
     * Current transaction state
     */
    val state: com.torlatro.sdk.commons.state.State<TransactionsManager.State>

    /**
     * Performs action
     */
    fun action(action: TransactionsManager.Action)

    /**
     * Offline payment manager
     */
    val offlinePaymentManager: OfflinePaymentManager

    /**
     * Payment settings manager
     */
    val paymentSettings: PaymentConfigurationManager

    /**
     * Payment configuration manager
     */
    val paymentConfigurationManager: PaymentConfigurationManager

    /**
     * Active transactions
     */
    val activeTransactions: StateFlow<List<Transaction>>

    /**
     * State managers
     */
    val stateManagers: List<ReaderStateManager>

    /**
     * Transactions manager actions
     */
    sealed class Action {
        /**
         * Schedules new transaction
         *
         * @param amount transaction amount
         * @param reference transaction reference
         * @param tippingConfiguration represents internal tipping configuration settings for transaction
         * @param features turned on features as a combination of FEATURE_* flags
         * @param readerPaymentProperties reader payment properties for transaction
         * @param processingMode mode of transaction processing
         */
        class ScheduleTransaction(
            val amount: Long,
            val reference: TransactionReference,
            val tippingConfiguration: InternalTippingConfiguration?,
            val features: PaymentFeatures = 0L,
            val readerPaymentProperties: ReaderPaymentProperties,
            val processingMode: ProcessingMode,
        ) : TransactionsManager.Action() {
            /**
             * `toString` returns only the action name, so logging an action never prints the
             * amount, reference or reader properties.
             */
            override fun toString() = "ScheduleTransaction"
        }

        /**
         * Notifies this manager about finished transaction
         *
         * @param id transaction ID
         */
        class TransactionFinished(val id: UUID) : TransactionsManager.Action() {
            /**
             * Only the action name is printed; the transaction id is left out of the string.
             */
            override fun toString() = "TransactionFinished"
        }
    }

    /**
     * Transactions manager internal state
     */
    sealed class State {
        /**
         * Empty transactions state
         */
        object Empty : TransactionsManager.State() {
            /**
             * A fixed name is returned because this object carries no data.
             */
            override fun toString() = "Empty"
        }

        /**
         * Transactions manager state with transactions
         *
         * @param active active transactions
         * @param finished finished transactions
         */
        class HasTransaction(val active: List<Transaction>, val finished: List<Transaction>) : TransactionsManager.State() {
            /**
             * The string omits both lists, so logged states never show transaction details or
             * counts.
             */
            override fun toString() = "HasTransaction"
        }
    }
}
