/*
 * Plugs PayPal QR-code payments into the SDK. setup takes the user and network modules from the
 * register, and internalInit then builds an OkHttp client from the network module with a
 * UserServiceInterceptor. It then registers, once, the info providers, payment storage, analytics
 * reporters and module factories in the global context, each keyed by class and payment type. The
 * routing methods map each PayPalQrcAction subtype to its prerequisites and fragments, and throw
 * for any other action. headless serves only Transaction lookups. setup must run before
 * internalInit, and internalInit before headless or httpClient, because the lateinit fields are
 * filled in that order.
 */
package com.torlatro.sdk.feature.qrc.paypal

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
import com.torlatro.sdk.feature.qrc.paypal.activation.PayPalQrcInfoProvider
import com.torlatro.sdk.feature.qrc.paypal.activation.create
import com.torlatro.sdk.feature.qrc.paypal.devmode.payment.DevModePayPalQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.paypal.devmode.refund.DevModePayPalQrcRefundContainer
import com.torlatro.sdk.feature.qrc.paypal.payment.PayPalQrcPaymentInfoProvider
import com.torlatro.sdk.feature.qrc.paypal.payment.create
import com.torlatro.sdk.feature.qrc.paypal.refund.toPayPalQrcRetrieveFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcRetrieveResult
import com.torlatro.sdk.feature.qrc.paypal.ui.activation.PayPalQrcActivationContainer
import com.torlatro.sdk.feature.qrc.paypal.ui.payment.PayPalQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundContainer
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.storage.create
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfoInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.transaction.create
import com.torlatro.sdk.feature.qrc.ui.payment.toQrcPaymentPayload
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.interceptors.UserServiceInterceptor
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.TorlatroApiResult
import com.torlatro.sdk.ui.TorlatroResult
import okhttp3.OkHttpClient

/**
 * Name of the preferences used by activationStorage(); init passes the same literal directly when
 * it builds its own storage.
 */
private const val PREFERENCES_NAME = "zalsavel-paypal-qrc-sdk"

/**
 * Non-null once init has finished every registration; it is read and written only inside
 * synchronized(this) in init, which gates the registration to a single run.
 */
internal var delegate: PayPalQrcFeatureDelegate? = null

/**
 * Lazy, so the loop is created on first use and then the same instance is shared by every
 * transaction that transactionFactory builds.
 */
val EventsLoop.Companion.payPalQrc by lazy {
    EventsLoop.create("PayPalQrc-SDK")
}

val Log.Companion.payPalQrc by lazy {
    Log.get("PayPalQrc")
}

/**
 * Builds a storage over the same preferences name as the one that init registers its activation
 * module with.
 */
fun activationStorage(context: Context): ActivationStorage =
    ActivationStorage.create(context, PREFERENCES_NAME)

interface PayPalQrcFeature : HttpClientFeature {
    companion object Configuration : PayPalQrcFeature, FeatureConf, DevModeFeature, Loggable by "PayPalQrcFeature".loggable() {
        override val ID: String = "PayPalQRC"

        /**
         * Filled by setup; reading either module earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var userModule: UserModule
        private lateinit var networkModule: NetworkModule

        /**
         * Assigned in internalInit; headless, httpClient and the registered factories all read
         * this field.
         */
        private lateinit var qrcHttpClient: OkHttpClient

        override val httpClient: OkHttpClient
            get() = qrcHttpClient

        /**
         * Fails with IllegalStateException if the register is not a ModuleStore, or if fetch
         * returns anything that is not the requested module type, null included.
         */
        override fun setup(register: Register) {
            val userStore = register as? ModuleStore
                ?: throw IllegalStateException("Register is not implemented correctly.")
            val user = userStore.fetch(UserModule::class.java)
            if (user !is UserModule) throw IllegalStateException("No module found for: ${UserModule::class.java}")
            userModule = user

            val networkStore = register as? ModuleStore
                ?: throw IllegalStateException("Register is not implemented correctly.")
            val network = networkStore.fetch(NetworkModule::class.java)
            if (network !is NetworkModule) throw IllegalStateException("No module found for: ${NetworkModule::class.java}")
            networkModule = network
        }

        override fun start() {
            // no-op
        }

        override fun stop() {
            // no-op
        }

        override fun headlessApi(action: Action): TorlatroApiResult {
            return super.headlessApi(action)
        }

        /**
         * Only Transaction is handled here; every other action goes to the interface default. A
         * new RefundModule is built on each call over qrcHttpClient.
         */
        override suspend fun headless(action: Action): TorlatroResult {
            if (action !is PayPalQrcAction.Transaction) return super.headless(action)

            val module = RefundModule(qrcHttpClient, QrcPaymentType.PayPal)
            val referenceId = action.referenceId

            return when (val result = module.retrievePayment(referenceId)) {
                is QrcRetrievePaymentResult.Completed -> PayPalQrcRetrieveResult.Completed(result.payment.toQrcPaymentPayload(referenceId))
                is QrcRetrievePaymentResult.Failed -> PayPalQrcRetrieveResult.Failed(result.reason.toPayPalQrcRetrieveFailureReason())
                // A null lookup result falls back to the default headless handling instead of
                // producing a result here.
                null -> super.headless(action)
            }
        }

        override fun isActionValid(action: Action): Boolean {
            return super.isActionValid(action)
        }

        /**
         * In dev mode only Activation needs payment-scope authentication. Transaction is not
         * matched here or in devModeScreen, so asking for it throws.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> = when (action) {
            is PayPalQrcAction.Activation -> listOf(
                Prerequisite.Authentication.Granted(Scope.Payment)
            )
            is PayPalQrcAction.Payment -> emptyList()
            is PayPalQrcAction.Refund -> emptyList()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        override fun devModeScreen(action: Action): Fragment = when (action) {
            is PayPalQrcAction.Payment -> DevModePayPalQrcPaymentContainer()
            is PayPalQrcAction.Refund -> DevModePayPalQrcRefundContainer()
            is PayPalQrcAction.Activation -> PayPalQrcActivationContainer.newInstance()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Refund needs elevated refund-scope authentication, while the other actions need granted
         * payment scope. Payment and Refund also need location permission and location turned on.
         * Transaction appears here but not in screen, which throws for it, so it can only run
         * headless.
         */
        override fun requirements(action: Action): List<Prerequisite> = when (action) {
            is PayPalQrcAction.Activation -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment)
            )
            is PayPalQrcAction.Payment -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment),
                Prerequisite.Permission.Location,
                Prerequisite.SystemFeature.Location,
            )
            is PayPalQrcAction.Transaction -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment)
            )

            is PayPalQrcAction.Refund -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Elevated(Scope.Refund),
                Prerequisite.Permission.Location,
                Prerequisite.SystemFeature.Location,
            )

            else -> {
                throw IllegalArgumentException("$ID feature can't handle action: $action")
            }
        }

        override fun screen(action: Action): Fragment = when (action) {
            is PayPalQrcAction.Payment -> PayPalQrcPaymentContainer()
            is PayPalQrcAction.Refund -> PayPalQrcRefundContainer()
            is PayPalQrcAction.Activation -> PayPalQrcActivationContainer.newInstance()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Reads networkModule.builder, so setup must already have run. The client is rebuilt on
         * every call, while init registers only once. The factories read qrcHttpClient each time
         * they run, so modules created after a later call pick up the newest client.
         */
        override fun internalInit(
            context: Context,
            serviceProvider: ServiceProvider,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            isDebug: Boolean, // not used
            analyticsWhileRoaming: Boolean, // not used
            config: ExternalConfig?,
            globalContext: TorlatroGlobalContext.Initializer,
            isUatMode: Boolean
        ) {
            qrcHttpClient = networkModule.builder
                .addInterceptor(UserServiceInterceptor(serviceProvider))
                .build()

            init(
                context,
                locationInfo,
                analytics,
                appInfo,
                globalContext,
            )
        }

        private fun init(
            context: Context,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            globalContext: TorlatroGlobalContext.Initializer,
        ) {
            // Locks on the companion object, so two concurrent calls cannot both see delegate as
            // null and register twice.
            synchronized(this) {
                if (delegate == null) {
                    val eventsLoop = EventsLoop.payPalQrc
                    val log = Log.payPalQrc
                    val type = QrcPaymentType.PayPal

                    val activationStorage = ActivationStorage.create(context, "zalsavel-paypal-qrc-sdk")

                    // Builds one transaction per info. Each gets its own analytics reporter keyed
                    // by info.id, while all of them share the events loop, the log and the current
                    // client.
                    val transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal = { info ->
                        QrcTransactionInternal.create(
                            qrcPaymentType = type,
                            info = info,
                            validator = PaymentTypeValidator.create(PaymentType.PAYPAL, userModule),
                            okHttpClient = qrcHttpClient,
                            locationInfo = locationInfo,
                            reporterAdapter = TransactionAnalyticsAdapter.create(
                                reporter = TransactionAnalyticsReporter.create(info.id, type, appInfo, analytics),
                                herd = HerdAnalyticsReporter.create(type, analytics),
                            ),
                            eventsLoop = eventsLoop,
                            log = log,
                        )
                    }

                    val qrcActivationDataProvider = PayPalQrcInfoProvider.create(userModule, context)
                    val qrcRefundPaymentInfoProvider = PayPalQrcPaymentInfoProvider.create(userModule, context)
                    val qrcPaymentStorage = PaymentStorage.create(type, context, userModule)

                    // The singles hand out instances already built above, so every lookup gets the
                    // same object. Keys pair the class with the payment type's string.
                    globalContext.single(KeyTag(PayPalQrcPaymentInfoProvider::class.java, type.toString())) { qrcRefundPaymentInfoProvider }
                    globalContext.single(KeyTag(PayPalQrcInfoProvider::class.java, type.toString())) { qrcActivationDataProvider }
                    globalContext.single(KeyTag(PaymentStorage::class.java, type.toString())) { qrcPaymentStorage }
                    // Factories run their lambda on each lookup. it.get(0) is the first argument
                    // given at lookup time, passed as the reporter's first parameter.
                    globalContext.factory(KeyTag(TransactionAnalyticsReporter::class.java, type.toString())) { TransactionAnalyticsReporter.create(it.get(0), type, appInfo, analytics) }
                    globalContext.factory(KeyTag(ActivationAnalyticsReporter::class.java, type.toString())) { ActivationAnalyticsReporter.create(it.get(0), type, appInfo, analytics) }
                    globalContext.factory(KeyTag(PaymentInfoAnalyticsReporter::class.java, type.toString())) { PaymentInfoAnalyticsReporter.create(it.get(0), type, appInfo, analytics) }
                    globalContext.factory(KeyTag(RefundAnalyticsReporter::class.java, type.toString())) { RefundAnalyticsReporter.create(it.get(0), type, appInfo, analytics) }
                    // Each lookup builds a new activation module that reads userModule.userInfo at
                    // that moment, but all of them share the one activationStorage created above.
                    globalContext.factory(KeyTag(QrcActivationModule::class.java, type.toString())) {
                        QrcActivationModule(
                            qrcPaymentType = type,
                            userInfo = userModule.userInfo,
                            storage = activationStorage,
                            okHttpClient = qrcHttpClient,
                            locationInfo = locationInfo,
                        )
                    }
                    globalContext.factory(KeyTag(QrcTransactionModule::class.java, type.toString())) {
                        QrcTransactionModule(
                            userModule = userModule,
                            okHttpClient = qrcHttpClient,
                            transactionFactory = transactionFactory,
                        )
                    }

                    // Set only after every registration succeeds, so if one of them throws,
                    // delegate stays null and the next init call retries the whole block.
                    delegate = PayPalQrcFeatureDelegate()
                }
            }
        }
    }
}
