/*
 * Builds and holds the object graph for the SDK flavour of the reader module. It hands objects to
 * activities, fragments and a receiver, and exposes shared objects through getters. Long-lived
 * objects are properties, some created with the component and some on first use through lazy, so
 * each is made once per component; the private functions build a new instance on every call. The
 * inject overloads assign fields directly or through the members injector, and the getters either
 * return a property or wrap one in a fresh object. A component comes only from
 * factory().create(context), and every create call builds a separate graph with its own
 * singletons.
 */
package com.fenvevo.merchant.reader.di.dagger

import android.content.Context
import com.fenvevo.analyticskit.Analytics
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.affiliate.AffiliateHelper
import com.fenvevo.base.common.config.AppConfigProvider
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.config.LoginStateProvider
import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.base.common.di.HiltBaseCommonEventBusModule
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.base.common.environment.EnvironmentProvider
import com.fenvevo.base.common.environment.EnvironmentStorage
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.base.common.featureflag.FeatureUtils
import com.fenvevo.base.common.permission.PermissionUtils
import com.fenvevo.base.common.storage.PreferenceStorageBuilder
import com.fenvevo.base.common.token.AccessTokenChecker
import com.fenvevo.base.common.token.ExpiredTokenHandler
import com.fenvevo.base.common.util.WebUtil
import com.fenvevo.base.network.di.HiltBaseNetworkModule
import com.fenvevo.base.network.helper.BypassSSLHelper
import com.fenvevo.identity.auth.api.AuthRequestProvider
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import com.fenvevo.merchant.reader.api.ReaderAffiliateHelper
import com.fenvevo.merchant.reader.ReaderModuleCoreState_MembersInjector
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.controllers.CardReaderSetupController
import com.fenvevo.merchant.reader.controllers.UsbDiscoveryController
import com.fenvevo.merchant.reader.di.dagger.modules.DaggerSDKSingletonModule
import com.fenvevo.merchant.reader.di.hilt.HiltReaderDependenciesSingletonModule
import com.fenvevo.merchant.reader.di.hilt.HiltReaderMobileDeviceModule
import com.fenvevo.merchant.reader.helpers.BluetoothHelper
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginToggle
import com.fenvevo.merchant.reader.identitylib.authlogin.RegisterSsoFeatureFlag
import com.fenvevo.merchant.reader.identitylib.helpers.AccessTokenHelper
import com.fenvevo.merchant.reader.identitylib.helpers.ExpiredTokenCallback
import com.fenvevo.merchant.reader.identitylib.helpers.LoginIntentProvider
import com.fenvevo.merchant.reader.identitylib.helpers.UserLoginStateProvider
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.identitylib.models.RegisterRemoteConfig
import com.fenvevo.merchant.reader.identitylib.stub.StubAuthRequestProvider
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.AffiliateModel
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLoggerStub
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi
import com.fenvevo.merchant.reader.monitoring.reader.stub.ReaderObservabilityAdapterStub
import com.fenvevo.merchant.reader.network.rpcReaderManager
import com.fenvevo.merchant.reader.plugandplay.CheckUsbPermissionsUseCase
import com.fenvevo.merchant.reader.plugandplay.ConnectUSBCardReaderUseCase
import com.fenvevo.merchant.reader.plugandplay.EnableCardReaderPaymentOptionUseCase
import com.fenvevo.merchant.reader.plugandplay.ToggleSoloUsbModeUseCase
import com.fenvevo.merchant.reader.plugandplay.UsbPlugAndPlayController
import com.fenvevo.merchant.reader.plugandplay.UsbPlugAndPlayToastHelper
import com.fenvevo.merchant.reader.print.PrintFailureReasonMessageMapper
import com.fenvevo.merchant.reader.receiver.ShareReceiptReceiver
import com.fenvevo.merchant.reader.tracking.stub.AnalyticsTrackerStub
import com.fenvevo.merchant.reader.tracking.stub.OtelOkhttpFactoryStub
import com.fenvevo.merchant.reader.tracking.stub.RemoteConfigurationStub
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothResetInstructionsFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothSetupInstructionsFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderSelectionFragment
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothResetInstructionsUiModelUseCase
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothSetupInstructionsUiModelUseCase
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtConnectionFailureUiModelUseCase
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtResetOptionUiModelUseCase
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderNotFoundUiModelUseCase
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderSelectionIconUseCase
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetTroubleshootedReaderArrayByCountryUseCase
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase
import com.fenvevo.merchant.reader.usecase.GetMobileDeviceTypeUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase
import com.fenvevo.merchant.reader.usecase.ToggleBluetoothUseCase
import com.fenvevo.merchant.reader.util.LogoutReaderUtils
import com.fenvevo.merchant.reader.util.ReaderOSUtils
import com.fenvevo.merchant.reader.webview.ReaderWebViewFragment
import com.fenvevo.print.contract.ReceiptPrintingHelperApi
import com.fenvevo.print.contract.ReceiptPrintingHelperStub
import com.fenvevo.print.contract.helper.FailureReasonStringMapper
import com.fenvevo.txresult.api.TxResultApi
import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * The SDK flavour's component, written by hand as the Dagger generator would from the SDK modules
 * (DaggerSDKSingletonModule, the analytics and identity stub modules) and the module's own classes.
 * The singletons of the graph are held here; the rest is built per request.
 */
internal class DaggerReaderSDKSingletonComponent private constructor(context: Context) : ReaderSDKSingletonComponent {

    /**
     * Only the application context is kept, so long-lived objects never hold the context passed to
     * create. Inside property initializers and lazy blocks, a plain context would mean the
     * constructor parameter, which is why those places write this.context; the private functions
     * below can see only this property.
     */
    private val context: Context = context.applicationContext

    /**
     * The same instance goes to the USB discovery controller, the plug-and-play controller, its
     * toast helper and coroutinesDispatcherProvider.
     */
    private val dispatchers = CoroutinesDispatcherProvider()

    private val configProvider: ConfigProvider = AppConfigProvider(DaggerSDKSingletonModule.provideBuildConfiguration())

    /**
     * Eager properties are initialized in declaration order, so this one must stay below context
     * and above featureUtils, which reads it during construction; if it were moved below
     * featureUtils, it would still be null at that point.
     */
    private val preferenceStorageBuilder = PreferenceStorageBuilder(this.context)

    private val featureUtils = FeatureUtils(preferenceStorageBuilder)

    /**
     * lazy uses the synchronized mode by default, so even when first accessed from several threads
     * at once, only one event bus wrapper is built and every consumer gets that one.
     */
    private val eventBusWrapper by lazy { EventBusWrapper(HiltBaseCommonEventBusModule.provideEventBus()) }

    private val environment: EnvironmentHandler by lazy {
        EnvironmentProvider(this.context, configProvider, EnvironmentStorage(preferenceStorageBuilder))
    }

    /**
     * Built on first use, either through okHttpClient() or while rpcReaderManager builds its RPC
     * client; both paths share this single client.
     */
    private val okHttpClient by lazy {
        HiltBaseNetworkModule.provideOkHttpClient(BypassSSLHelper(configProvider, featureUtils), OtelOkhttpFactoryStub(), configProvider)
    }

    /**
     * The same analytics object goes to the RPC client and to every injected ShareReceiptReceiver.
     */
    private val analytics: Analytics = AnalyticsTrackerStub()

    /**
     * Read by both ReaderCoreManager and the remote config behind the SSO feature flag.
     */
    private val remoteConfig: RemoteConfig = RemoteConfigurationStub()

    /**
     * Shared by the RPC client and every injected ReaderWebViewFragment.
     */
    private val readerObservabilityAdapter: ReaderObservabilityAdapterApi = ReaderObservabilityAdapterStub()

    private val identity by lazy { IdentityModel(this.context) }

    private val identityPreferences by lazy { IdentityPreferencesManager(this.context) }

    /**
     * Created eagerly and shared by the login toggle, the logout utilities, affiliateHelper() and
     * getAffiliateModel(), so all of them work on the same object.
     */
    private val affiliateModel = AffiliateModel()

    private val readerPreferences by lazy { ReaderPreferencesManager(this.context) }

    private val readerConfigurationModel = ReaderConfigurationModel()

    /**
     * The first access, for example from inject(ReaderModuleCoreState) or getReaderCoreManager(),
     * also forces the event bus wrapper to be built.
     */
    private val readerCore by lazy { ReaderCoreManager(this.context, eventBusWrapper, remoteConfig) }

    /**
     * The first access builds a chain of lazies: identity, then the device information, then the
     * HTTP reader client, which in turn forces okHttpClient and environment. The manager finally
     * wraps that client together with environment and identity.
     */
    private val rpcReaderManager by lazy {
        val deviceInformation = HiltReaderMobileDeviceModule.provideDeviceInformation(this.context, identity)
        val client = HiltReaderDependenciesSingletonModule.provideJsonRpcHttpReaderClient(
            analytics, readerObservabilityAdapter, JsonRpcLoggerStub(), okHttpClient, deviceInformation, environment,
        )
        rpcReaderManager(client, environment, identity)
    }

    /**
     * provideUsbManager runs only when a SoloUsbIdentifier is first built, which happens through
     * the USB functions below.
     */
    private val usbManager by lazy { HiltReaderDependenciesSingletonModule.provideUsbManager(this.context) }

    private val txResultApi = TxResultApi()

    private val printerApi: ReceiptPrintingHelperApi = ReceiptPrintingHelperStub()

    private val failureReasonStringMapper: FailureReasonStringMapper = PrintFailureReasonMessageMapper()

    private val authRequestProvider: AuthRequestProvider = StubAuthRequestProvider()

    /**
     * Returns a new identifier on each call, all sharing usbManager and featureUtils.
     * usbPlugAndPlayController alone creates four of them, through its two direct calls and its
     * two permission use cases.
     */
    private fun soloUsbIdentifier() = SoloUsbIdentifier(context, usbManager, featureUtils)

    private fun checkUsbPermissionsUseCase() = CheckUsbPermissionsUseCase(context, soloUsbIdentifier())

    /**
     * Each toggle gets its own flag objects and Gson, but reads the shared config provider,
     * identity preferences, affiliate model and remote config.
     */
    private fun identityAuthLoginToggle() = IdentityAuthLoginToggle(
        configProvider,
        identityPreferences,
        affiliateModel,
        RegisterSsoFeatureFlag(RegisterRemoteConfig(context, configProvider, remoteConfig, Gson())),
    )

    /**
     * Built fresh for each inject call but wired to the singleton identity, preferences, RPC
     * manager and reader core, so calling this forces the rpcReaderManager and readerCore lazies.
     */
    private fun logoutReaderUtils() = LogoutReaderUtils(
        identity,
        identityAuthLoginToggle(),
        readerPreferences,
        identityPreferences,
        authRequestProvider,
        affiliateModel,
        rpcReaderManager,
        readerCore,
    )

    /**
     * The discovery controller is built first because the card reader setup controller inside the
     * connect use case needs it, and the plug-and-play controller then takes that use case. Every
     * call yields new controller objects that share only the singletons.
     */
    private fun usbPlugAndPlayController(): UsbPlugAndPlayController {
        val usbDiscoveryController = UsbDiscoveryController(
            context, usbManager, eventBusWrapper, ReaderOSUtils(readerConfigurationModel), soloUsbIdentifier(),
            checkUsbPermissionsUseCase(), dispatchers,
        )
        val connectUSBCardReaderUseCase = ConnectUSBCardReaderUseCase(
            CardReaderSetupController(readerPreferences, readerCore, usbDiscoveryController),
            ToggleSoloUsbModeUseCase(context),
            EnableCardReaderPaymentOptionUseCase(readerConfigurationModel, rpcReaderManager),
            eventBusWrapper,
        )
        return UsbPlugAndPlayController(
            featureUtils,
            configProvider,
            soloUsbIdentifier(),
            UsbPlugAndPlayToastHelper(context, dispatchers),
            connectUSBCardReaderUseCase,
            checkUsbPermissionsUseCase(),
            dispatchers,
        )
    }

    private fun getReaderMarketingNameUseCase() = GetReaderMarketingNameUseCase(identity)

    private fun getBaseSupportUrlByCountryUseCase() = GetBaseSupportUrlByCountryUseCase(identity)

    private fun bluetoothHelper() = BluetoothHelper(context, configProvider)

    /**
     * Evaluating these arguments forces readerCore and environment and, through logoutReaderUtils
     * and the plug-and-play controller, rpcReaderManager and usbManager.
     */
    override fun inject(readerModuleCoreState: ReaderModuleCoreState) {
        ReaderModuleCoreState_MembersInjector.injectMConfigProvider(readerModuleCoreState, configProvider)
        ReaderModuleCoreState_MembersInjector.injectMReaderCoreManager(readerModuleCoreState, readerCore)
        ReaderModuleCoreState_MembersInjector.injectMLogoutReaderUtilsProvider(readerModuleCoreState, logoutReaderUtils())
        ReaderModuleCoreState_MembersInjector.injectMEnvironmentHandler(readerModuleCoreState, environment)
        ReaderModuleCoreState_MembersInjector.injectMUsbPlugAndPlay(readerModuleCoreState, usbPlugAndPlayController())
    }

    /**
     * This target and the next two receive nothing from this component, so calling inject on them
     * has no effect.
     */
    override fun inject(soloUsbIdentifier: SoloUsbIdentifier) = Unit

    override fun inject(userProvider: UserDetailsProvider) = Unit

    override fun inject(readerTroubleshootingActivity: ReaderTroubleshootingActivity) = Unit

    /**
     * WebUtil and the UI model use case are new for each injection, while the config provider is
     * the shared instance.
     */
    override fun inject(bluetoothResetInstructionsFragment: BluetoothResetInstructionsFragment) {
        bluetoothResetInstructionsFragment.webUtil = WebUtil()
        bluetoothResetInstructionsFragment.appConfigProvider = configProvider
        bluetoothResetInstructionsFragment.getBluetoothResetInstructionsUiModelUseCase = GetBluetoothResetInstructionsUiModelUseCase()
        bluetoothResetInstructionsFragment.getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase()
        bluetoothResetInstructionsFragment.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase()
    }

    override fun inject(bluetoothSetupInstructionsFragment: BluetoothSetupInstructionsFragment) {
        bluetoothSetupInstructionsFragment.webUtil = WebUtil()
        bluetoothSetupInstructionsFragment.appConfigProvider = configProvider
        bluetoothSetupInstructionsFragment.getBluetoothSetupInstructionsUiModelUseCase = GetBluetoothSetupInstructionsUiModelUseCase()
        bluetoothSetupInstructionsFragment.getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase()
    }

    override fun inject(btConnectionFailureFragment: BtConnectionFailureFragment) {
        btConnectionFailureFragment.webUtil = WebUtil()
        btConnectionFailureFragment.configProvider = configProvider
        btConnectionFailureFragment.getBtConnectionFailureUiModelUseCase = GetBtConnectionFailureUiModelUseCase()
        btConnectionFailureFragment.getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase()
        btConnectionFailureFragment.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase()
        btConnectionFailureFragment.getMobileDeviceTypeUseCase = GetMobileDeviceTypeUseCase(configProvider)
    }

    /**
     * bluetoothHelper() is called twice, so the toggle use case and the fragment hold two separate
     * BluetoothHelper objects built from the same context and config provider.
     */
    override fun inject(btResetOptionFragment: BtResetOptionFragment) {
        btResetOptionFragment.getBtResetOptionUiModelUseCase = GetBtResetOptionUiModelUseCase()
        btResetOptionFragment.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase()
        btResetOptionFragment.toggleBluetoothUseCase = ToggleBluetoothUseCase(bluetoothHelper())
        btResetOptionFragment.bluetoothHelper = bluetoothHelper()
        btResetOptionFragment.bluetoothStateChangeHelper = BluetoothStateChangeHelper()
    }

    override fun inject(readerNotFoundFragment: ReaderNotFoundFragment) {
        readerNotFoundFragment.getReaderNotFoundUiModelUseCase = GetReaderNotFoundUiModelUseCase()
        readerNotFoundFragment.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase()
    }

    /**
     * Two of the three use cases take the shared identity, so the first injection of this fragment
     * builds that identity if nothing else has.
     */
    override fun inject(readerSelectionFragment: ReaderSelectionFragment) {
        readerSelectionFragment.getReaderSelectionIconUseCase = GetReaderSelectionIconUseCase()
        readerSelectionFragment.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase()
        readerSelectionFragment.getTroubleshootedReaderArrayByCountryUseCase = GetTroubleshootedReaderArrayByCountryUseCase(identity)
    }

    override fun inject(shareReceiptReceiver: ShareReceiptReceiver) {
        shareReceiptReceiver.analytics = analytics
    }

    override fun inject(readerWebViewFragment: ReaderWebViewFragment) {
        readerWebViewFragment.observabilityAdapter = readerObservabilityAdapter
    }

    /**
     * This getter and the others that return a property hand out the same object on every call and
     * to every caller.
     */
    override fun getEnvironmentHandler(): EnvironmentHandler = environment

    override fun getAffiliateModel(): AffiliateModel = affiliateModel

    override fun getIdentityModel(): IdentityModel = identity

    override fun getIdentityPreferencesManager(): IdentityPreferencesManager = identityPreferences

    override fun getReaderPreferencesManager(): ReaderPreferencesManager = readerPreferences

    /**
     * Returns a new provider on each call, though every one wraps the same identity.
     */
    override fun getLoginIntentProvider(): LoginIntentProvider = LoginIntentProvider(identity)

    override fun getEventBus(): EventBusWrapper = eventBusWrapper

    override fun getReaderCoreManager(): ReaderCoreManager = readerCore

    override fun configProvider(): ConfigProvider = configProvider

    /**
     * Built on each call around the shared config provider and affiliate model.
     */
    override fun affiliateHelper(): AffiliateHelper = ReaderAffiliateHelper(configProvider, affiliateModel)

    override fun loginStateProvider(): LoginStateProvider = UserLoginStateProvider(identity)

    /**
     * Returns the same instance as getEventBus.
     */
    override fun eventBusWrapper(): EventBusWrapper = eventBusWrapper

    /**
     * Creates a fresh login intent provider for each handler instead of reusing one.
     */
    override fun expiredTokenHandler(): ExpiredTokenHandler = ExpiredTokenCallback(LoginIntentProvider(identity))

    override fun accessTokenChecker(): AccessTokenChecker = AccessTokenHelper(identity)

    override fun okHttpClient(): OkHttpClient = okHttpClient

    override fun txResultApi(): TxResultApi = txResultApi

    override fun printerApi(): ReceiptPrintingHelperApi = printerApi

    override fun failureReasonStringMapper(): FailureReasonStringMapper = failureReasonStringMapper

    /**
     * Returns a new instance on each call, with no inputs from the graph.
     */
    override fun permissionUtils(): PermissionUtils = PermissionUtils()

    override fun coroutinesDispatcherProvider(): CoroutinesDispatcherProvider = dispatchers

    /**
     * Private, so components are made only through factory(); create passes the context on
     * unchanged, and the constructor reduces it to the application context.
     */
    private class Factory : ReaderSDKSingletonComponent.Factory {
        override fun create(context: Context): ReaderSDKSingletonComponent = DaggerReaderSDKSingletonComponent(context)
    }

    companion object {
        /**
         * JvmStatic lets Java callers call factory() directly on the class without going through
         * Companion; each call returns a new factory, though factories hold no fields.
         */
        @JvmStatic
        fun factory(): ReaderSDKSingletonComponent.Factory = Factory()
    }
}
