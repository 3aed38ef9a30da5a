/*
 * Wires the Venmo QR-code payment feature into the SDK. The companion object Configuration acts as
 * the feature: for each VenmoQrcAction it picks the prerequisites and the screen, in normal and
 * dev mode, and it answers Transaction actions headlessly by retrieving a payment. setup must run
 * first, because it fetches the user and network modules from the ModuleStore. internalInit then
 * builds the OkHttpClient and, once only, registers providers in the global context for storage,
 * analytics reporters and the activation and transaction modules, each keyed by class and payment
 * type name. Those providers read the companion's lateinit fields when they run, so the fields are
 * shared state.
 */
package com.torlatro.sdk.feature.qrc.venmo

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.android.entities.PaymentType
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.core.payment.create
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.permission.Prerequisite.Authentication
import com.torlatro.sdk.core.permission.Prerequisite.Permission
import com.torlatro.sdk.core.permission.Prerequisite.SystemFeature
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.HttpClientFeature
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.HerdAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.PaymentInfoAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.RefundAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.create
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcRetrievePaymentResult
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.storage.create
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfoInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.transaction.create
import com.torlatro.sdk.feature.qrc.ui.payment.toQrcPaymentPayload
import com.torlatro.sdk.feature.qrc.venmo.activation.VenmoQrcInfoProvider
import com.torlatro.sdk.feature.qrc.venmo.activation.create
import com.torlatro.sdk.feature.qrc.venmo.devmode.payment.DevModeVenmoQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.venmo.devmode.refund.DevModeVenmoQrcRefundContainer
import com.torlatro.sdk.feature.qrc.venmo.refund.toVenmoQrcRetrieveFailureReason
import com.torlatro.sdk.feature.qrc.venmo.ui.VenmoQrcRetrieveResult
import com.torlatro.sdk.feature.qrc.venmo.ui.activation.VenmoQrcActivationContainer
import com.torlatro.sdk.feature.qrc.venmo.ui.payment.VenmoQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.venmo.ui.refund.VenmoQrcRefundContainer
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.interceptors.UserServiceInterceptor
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.TorlatroResult
import okhttp3.OkHttpClient

/**
 * The same name is written as a literal in init, so the activation storage created there and
 * Context.activationStorage() are opened under one name.
 */
private const val PREFERENCES_NAME = "zalsavel-venmo-qrc-sdk"

/**
 * Set once the feature has registered its objects.
 */
internal var delegate: VenmoQrcFeatureDelegate? = null

/**
 * The loop is created on first access only and is then shared by every transaction built by this
 * feature.
 */
private val venmoQrcEventsLoop: EventsLoop by lazy { EventsLoop.create("VenmoQrc-SDK") }

/**
 * Declaring this on the companion lets callers write EventsLoop.venmoQrc.
 */
val EventsLoop.Companion.venmoQrc: EventsLoop
    get() = venmoQrcEventsLoop

/**
 * Created lazily on first use, like the events loop above.
 */
private val venmoQrcLog by lazy { Log.get("VenmoQrc") }

val Log.Companion.venmoQrc: Log
    get() = venmoQrcLog

/**
 * Opens activation storage under PREFERENCES_NAME, the same name init uses.
 */
fun Context.activationStorage(): ActivationStorage = ActivationStorage.create(this, PREFERENCES_NAME)

interface VenmoQrcFeature {

    // A single object implements all of the feature interfaces, and logging is delegated to a
    // Loggable tagged "VenmoQrcFeature".
    companion object Configuration : VenmoQrcFeature, FeatureConf, HttpClientFeature, DevModeFeature, Loggable by "VenmoQrcFeature".loggable() {

        /**
         * Used in every IllegalArgumentException message below to name the feature that rejected
         * an action.
         */
        override val ID: String = "VenmoQRC"

        /**
         * userModule and networkModule are assigned in setup; reading either one before setup
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var userModule: UserModule
        private lateinit var networkModule: NetworkModule
        /**
         * Assigned in internalInit. The registered factories and transactionFactory read this
         * property when they run, so they use whichever client was built last.
         */
        private lateinit var qrcHttpClient: OkHttpClient

        /**
         * Locks the companion so that concurrent callers wait; only the first call registers
         * anything.
         */
        private fun init(
            context: Context,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            globalContext: TorlatroGlobalContext.Initializer
        ) = synchronized(this) {
            // delegate becomes non-null only at the end of this block, so a repeated or concurrent
            // init after a successful one skips all registration.
            if (delegate === null) {
                val eventsLoop = EventsLoop.venmoQrc
                val log = Log.venmoQrc

                val paymentType = QrcPaymentType.Venmo
                // This string is the qualifier in every KeyTag below, which keeps Venmo
                // registrations apart from other payment types registered under the same classes.
                val paymentTypeName = paymentType.toString()

                // Created once here and captured by the QrcActivationModule factory, so every
                // activation module shares this one storage.
                val activationStorage = ActivationStorage.create(context, "zalsavel-venmo-qrc-sdk")
                // Each call builds a new transaction with its own validator and analytics adapter;
                // the reporter is bound to info.id. The factory is handed to every
                // QrcTransactionModule.
                val transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal = { info ->
                    QrcTransactionInternal.create(
                        qrcPaymentType = paymentType,
                        info = info,
                        validator = PaymentTypeValidator.create(PaymentType.VENMO, userModule),
                        okHttpClient = qrcHttpClient,
                        locationInfo = locationInfo,
                        reporterAdapter = TransactionAnalyticsAdapter.create(
                            reporter = TransactionAnalyticsReporter.create(info.id, paymentType, appInfo, analytics),
                            herd = HerdAnalyticsReporter.create(paymentType, analytics)
                        ),
                        eventsLoop = eventsLoop,
                        log = log
                    )
                }

                // These two instances are created once, outside the factories, so every lookup
                // returns the same objects.
                val venmoQrcInfoProvider = VenmoQrcInfoProvider.create(context)
                val venmoPaymentStorage = PaymentStorage.create(paymentType, context, userModule)

                globalContext.single(KeyTag(VenmoQrcInfoProvider::class.java, paymentTypeName)) { venmoQrcInfoProvider }
                // Registered with factory, but the lambda returns the captured instance, so every
                // lookup yields the same PaymentStorage.
                globalContext.factory(KeyTag(PaymentStorage::class.java, paymentTypeName)) { venmoPaymentStorage }
                // it.get(0) is the first argument supplied at lookup. It goes into the same first
                // parameter of create that transactionFactory fills with info.id.
                globalContext.factory(KeyTag(TransactionAnalyticsReporter::class.java, paymentTypeName)) {
                    TransactionAnalyticsReporter.create(it.get(0), paymentType, appInfo, analytics)
                }
                globalContext.factory(KeyTag(ActivationAnalyticsReporter::class.java, paymentTypeName)) {
                    ActivationAnalyticsReporter.create(it.get(0), paymentType, appInfo, analytics)
                }
                globalContext.factory(KeyTag(PaymentInfoAnalyticsReporter::class.java, paymentTypeName)) {
                    PaymentInfoAnalyticsReporter.create(it.get(0), paymentType, appInfo, analytics)
                }
                globalContext.factory(KeyTag(RefundAnalyticsReporter::class.java, paymentTypeName)) {
                    RefundAnalyticsReporter.create(it.get(0), paymentType, appInfo, analytics)
                }
                // userInfo is read on each resolution, so a new module reflects the user current
                // at that moment rather than at init.
                globalContext.factory(KeyTag(QrcActivationModule::class.java, paymentTypeName)) {
                    val user = userModule.userInfo
                    QrcActivationModule(paymentType, user, activationStorage, qrcHttpClient, locationInfo)
                }
                globalContext.factory(KeyTag(QrcTransactionModule::class.java, paymentTypeName)) {
                    QrcTransactionModule(userModule, qrcHttpClient, transactionFactory)
                }

                // Assigned last so that the check above stays true until every registration has
                // succeeded.
                delegate = VenmoQrcFeatureDelegate()
            }
        }

        /**
         * setup must have run, because networkModule is read here. A new client is built on every
         * call, although init registers only once.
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
            // The client is built from the network module's builder plus an interceptor that uses
            // serviceProvider.
            qrcHttpClient = networkModule.builder.addInterceptor(UserServiceInterceptor(serviceProvider)).build()

            init(context, locationInfo, analytics, appInfo, globalContext)
        }

        /**
         * Branches are checked top to bottom, so Transaction and Refund are matched before the
         * general VenmoQrcAction branch. Transaction needs only the network and the granted
         * payment scope. Refund needs the elevated refund scope plus location permission and the
         * location system feature. Every other VenmoQrcAction needs the payment scope and
         * location. Non-Venmo actions throw.
         */
        override fun requirements(action: Action): List<Prerequisite> = when (action) {
            is VenmoQrcAction.Transaction -> listOf(
                SystemFeature.Network,
                Authentication.Granted(Scope.Payment)
            )
            is VenmoQrcAction.Refund      -> listOf(
                SystemFeature.Network,
                Authentication.Elevated(Scope.Refund),
                Permission.Location,
                SystemFeature.Location
            )
            is VenmoQrcAction             -> listOf(
                SystemFeature.Network,
                Authentication.Granted(Scope.Payment),
                Permission.Location,
                SystemFeature.Location
            )
            else                          -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Only Activation, Payment and Refund have screens; any other action, Transaction
         * included, throws.
         */
        override fun screen(action: Action): Fragment = when (action) {
            is VenmoQrcAction.Activation -> VenmoQrcActivationContainer()
            is VenmoQrcAction.Payment    -> VenmoQrcPaymentContainer()
            is VenmoQrcAction.Refund     -> VenmoQrcRefundContainer()
            else                         -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Only Transaction actions are answered here. Every other action goes to the default from
         * FeatureConf.
         */
        override suspend fun headless(action: Action): TorlatroResult {
            if (action is VenmoQrcAction.Transaction) {
                // A new RefundModule is built on each call from the current client; its
                // retrievePayment looks up the payment by the action's referenceId.
                val refundModule = RefundModule(qrcHttpClient, QrcPaymentType.Venmo)
                val result = refundModule.retrievePayment(action.referenceId)

                // Completed turns the payment into a payload tagged with the same referenceId, and
                // Failed maps the reason to a Venmo retrieve failure reason.
                return when (result) {
                    is QrcRetrievePaymentResult.Completed -> VenmoQrcRetrieveResult.Completed(result.payment.toQrcPaymentPayload(action.referenceId))
                    is QrcRetrievePaymentResult.Failed    -> VenmoQrcRetrieveResult.Failed(result.reason.toVenmoQrcRetrieveFailureReason())
                    // A null result is not reported as a failure; it falls back to the FeatureConf
                    // default, the same as non-Transaction actions.
                    null                                  -> super<FeatureConf>.headless(action)
                }
            }
            return super<FeatureConf>.headless(action)
        }

        /**
         * In dev mode no branch requires the network. Payment and Refund need nothing. Other Venmo
         * actions, Transaction included, need the payment scope and location, so Transaction asks
         * for location here although it does not in requirements.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> = when (action) {
            is VenmoQrcAction.Payment    -> emptyList()
            is VenmoQrcAction.Refund     -> emptyList()
            is VenmoQrcAction            -> listOf(
                Authentication.Granted(Scope.Payment),
                Permission.Location,
                SystemFeature.Location
            )
            else                         -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Activation uses the same container as normal mode, while Payment and Refund swap in
         * dev-mode containers.
         */
        override fun devModeScreen(action: Action): Fragment = when (action) {
            is VenmoQrcAction.Activation -> VenmoQrcActivationContainer()
            is VenmoQrcAction.Payment    -> DevModeVenmoQrcPaymentContainer()
            is VenmoQrcAction.Refund     -> DevModeVenmoQrcRefundContainer()
            else                         -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Reading this before internalInit throws UninitializedPropertyAccessException, because
         * qrcHttpClient is lateinit.
         */
        override val httpClient: OkHttpClient get() = qrcHttpClient

        /**
         * Must run before internalInit, which reads networkModule.
         */
        override fun setup(register: Register) {
            // Only a Register that is also a ModuleStore can supply modules; any other Register
            // fails here.
            val moduleStore = register as? ModuleStore ?: throw IllegalStateException("Register is not implemented correctly.")
            // fetch is looked up by class, and both a missing result and a wrong type end in the
            // same IllegalStateException.
            userModule = moduleStore.fetch(UserModule::class.java) as? UserModule
                ?: throw IllegalStateException("No module found for: ${UserModule::class.java}")
            networkModule = moduleStore.fetch(NetworkModule::class.java) as? NetworkModule
                ?: throw IllegalStateException("No module found for: ${NetworkModule::class.java}")
        }

        /**
         * The feature keeps no running work, so starting and stopping it do nothing.
         */
        override fun start() = Unit
        override fun stop() = Unit
    }
}
