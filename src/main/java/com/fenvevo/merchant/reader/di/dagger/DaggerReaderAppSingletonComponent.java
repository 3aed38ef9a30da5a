package com.fenvevo.merchant.reader.di.dagger;

import android.content.Context;

import com.fenvevo.base.CoroutinesDispatcherProvider;
import com.fenvevo.base.common.affiliate.AffiliateHelper;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.config.LoginStateProvider;
import com.fenvevo.base.common.config.UserDetailsProvider;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.base.common.eventbus.EventBusWrapper;
import com.fenvevo.base.common.featureflag.FeatureFlagPreferenceManager;
import com.fenvevo.base.common.featureflag.FeatureFlagProvider;
import com.fenvevo.base.common.featureflag.FeatureUtils;
import com.fenvevo.base.common.network.UriWrapper;
import com.fenvevo.base.common.permission.PermissionUtils;
import com.fenvevo.base.common.storage.PreferenceStorageBuilder;
import com.fenvevo.base.common.token.AccessTokenChecker;
import com.fenvevo.base.common.token.ExpiredTokenHandler;
import com.fenvevo.base.common.util.LocaleUtils;
import com.fenvevo.base.common.util.OSUtils;
import com.fenvevo.base.common.util.UrlUtils;
import com.fenvevo.base.common.util.WebUtil;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.ReaderModuleCoreState_MembersInjector;
import com.fenvevo.merchant.reader.api.ReaderAffiliateHelper;
import com.fenvevo.merchant.reader.autoreceipt.AutoReceiptSettingsActivity;
import com.fenvevo.merchant.reader.autoreceipt.AutoReceiptSettingsActivity_MembersInjector;
import com.fenvevo.merchant.reader.autoreceipt.AutoReceiptSettingsViewModel;
import com.fenvevo.merchant.reader.autoreceipt.StopAutoReceiptsNotificationModal;
import com.fenvevo.merchant.reader.autoreceipt.StopAutoReceiptsNotificationModal_MembersInjector;
import com.fenvevo.merchant.reader.bluetooth.SumUpBtSmartScanner;
import com.fenvevo.merchant.reader.bluetooth.SumUpBtSmartScanner_MembersInjector;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.controllers.CardReaderFirmwareUpdateController;
import com.fenvevo.merchant.reader.controllers.FirmwareDownloadController;
import com.fenvevo.merchant.reader.controllers.UsbDiscoveryController;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderTileHelper;
import com.fenvevo.merchant.reader.helpers.EndpointResolver;
import com.fenvevo.merchant.reader.helpers.MergedCheckoutFeatureFlag;
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier;
import com.fenvevo.merchant.reader.helpers.TransactionStatusScreenFeatureFlag;
import com.fenvevo.merchant.reader.helpers.TransactionStatusScreenMigrationHelper;
import com.fenvevo.merchant.reader.helpers.TransactionSuccessScreenFactory;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginToggle;
import com.fenvevo.merchant.reader.identitylib.authlogin.LoginViewModel;
import com.fenvevo.merchant.reader.identitylib.authlogin.RegisterSsoFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.helpers.LoginIntentProvider;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.identitylib.models.RegisterRemoteConfig;
import com.fenvevo.merchant.reader.identitylib.ui.activities.LoginActivity;
import com.fenvevo.merchant.reader.identitylib.ui.activities.LoginActivity_MembersInjector;
import com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin.AppAuthRequestConfigProvider;
import com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin.ReaderMfaPreferenceStorage;
import com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin.SSOLoginActivity;
import com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin.SSOLoginActivity_MembersInjector;
import com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin.SSOLoginViewModel;
import com.fenvevo.merchant.reader.jsonRpcUtilities.jsonEnvelope_MembersInjector;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.AffiliateModel;
import com.fenvevo.merchant.reader.network.rpcActions.rpcAction;
import com.fenvevo.merchant.reader.network.rpcActions.rpcAction_MembersInjector;
import com.fenvevo.merchant.reader.presenter.CardReaderPresenter;
import com.fenvevo.merchant.reader.presenter.CardReaderPresenter_Factory;
import com.fenvevo.merchant.reader.presenter.CardReaderPresenter_MembersInjector;
import com.fenvevo.merchant.reader.presenter.ReceiptPresenter;
import com.fenvevo.merchant.reader.tracking.ReaderCheckoutTracking;
import com.fenvevo.merchant.reader.tracking.ReaderFirmwareUpdateTracking;
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothResetInstructionsFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothResetInstructionsFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothSetupInstructionsFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothSetupInstructionsFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetHomeFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetHomeFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtTroubleshootingActivity;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtTroubleshootingActivity_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtTroubleshootingFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtTroubleshootingFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.PinPlusBtToggleFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.PinPlusBtToggleFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderSelectionFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderSelectionFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothResetInstructionsUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothSetupInstructionsUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtConnectionFailureUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtResetOptionUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetNextTroubleshootingStepUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderNotFoundUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderSelectionIconUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetTroubleshootedReaderArrayByCountryUseCase;
import com.fenvevo.merchant.reader.ui.FeatureSettingsUpdateHandler;
import com.fenvevo.merchant.reader.ui.activities.CardReaderPageActivity;
import com.fenvevo.merchant.reader.ui.activities.CardReaderPageActivity_MembersInjector;
import com.fenvevo.merchant.reader.ui.activities.CardReaderPaymentAPIDrivenPageActivity;
import com.fenvevo.merchant.reader.ui.activities.CardReaderPaymentAPIDrivenPageActivity_MembersInjector;
import com.fenvevo.merchant.reader.ui.activities.CardReaderSetupActivity;
import com.fenvevo.merchant.reader.ui.activities.CardReaderSetupActivity_MembersInjector;
import com.fenvevo.merchant.reader.ui.activities.PaymentSettingsActivity;
import com.fenvevo.merchant.reader.ui.adapters.ListSelectionAdapter;
import com.fenvevo.merchant.reader.ui.adapters.ListSelectionAdapter_ViewHolder_MembersInjector;
import com.fenvevo.merchant.reader.ui.adapters.PaymentSettingAdapter;
import com.fenvevo.merchant.reader.ui.adapters.PaymentSettingAdapter_MembersInjector;
import com.fenvevo.merchant.reader.ui.animations.CheckoutAnimationController;
import com.fenvevo.merchant.reader.ui.fragments.ApplicationSelectionFragment;
import com.fenvevo.merchant.reader.ui.fragments.ApplicationSelectionFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.CardReaderPaymentFragment;
import com.fenvevo.merchant.reader.ui.fragments.CardReaderPaymentFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.ListSelectionFragment;
import com.fenvevo.merchant.reader.ui.fragments.ListSelectionFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PaymentSettingsFragment;
import com.fenvevo.merchant.reader.ui.fragments.PaymentSettingsFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusBluetoothDiscoveryFragment;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusBluetoothDiscoveryFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusBtMoreHelpFragment;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusBtMoreHelpFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusErrorFragment;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusErrorFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusFirmwareUploadFailedFragment;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusFirmwareUploadFailedFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusFirmwareUploadOngoingFragment;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusFirmwareUploadOngoingFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusOverlayPageFragment;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusOverlayPageFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusSelectBtSmartDiscoveryFragment;
import com.fenvevo.merchant.reader.ui.fragments.PinPlusSelectBtSmartDiscoveryFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.ReadCardFragment;
import com.fenvevo.merchant.reader.ui.fragments.ReadCardFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.SignatureFragment;
import com.fenvevo.merchant.reader.ui.fragments.SignatureFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.TxFailedFragment;
import com.fenvevo.merchant.reader.ui.fragments.TxFailedFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.fragments.TxSuccessFragment;
import com.fenvevo.merchant.reader.ui.fragments.TxSuccessFragment_MembersInjector;
import com.fenvevo.merchant.reader.ui.mapper.CardReaderTileMapper;
import com.fenvevo.merchant.reader.ui.mapper.MerchantActivationCodeMapper;
import com.fenvevo.merchant.reader.ui.mapper.ToggleHeaderMapper;
import com.fenvevo.merchant.reader.ui.views.ClearableAutoCompleteTextView;
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase;
import com.fenvevo.merchant.reader.usecase.GetCardReaderPageIconUseCase;
import com.fenvevo.merchant.reader.usecase.GetCardReaderSetupActivityIntentUseCase;
import com.fenvevo.merchant.reader.usecase.GetMobileDeviceTypeUseCase;
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase;
import com.fenvevo.merchant.reader.usecase.ToggleBluetoothUseCase;
import com.fenvevo.merchant.reader.util.FirmwareUpdateUtil;
import com.fenvevo.merchant.reader.util.LogoutReaderUtils;
import com.fenvevo.merchant.reader.util.NetworkUtils;
import com.fenvevo.merchant.reader.util.ReaderOSUtils;
import com.fenvevo.merchant.reader.viewmodels.CardReaderPageViewModel;
import com.fenvevo.print.contract.ReceiptPrintingHelperApi;
import com.fenvevo.print.contract.helper.FailureReasonStringMapper;
import com.fenvevo.txresult.api.TxResultApi;

import okhttp3.OkHttpClient;

/**
 * This is the entry point for building the reader component. The private constructor leaves
 * factory() as the only way in. Each create() returns a new component, and each component has its
 * own provider fields.
 */
public final class DaggerReaderAppSingletonComponent {
    private DaggerReaderAppSingletonComponent() {
    }

    public static ReaderAppSingletonComponent.Factory factory() {
        return new Factory();
    }

    /**
     * The private constructor means instances come only from factory(), which returns a new
     * Factory on every call.
     */
    public static final class Factory implements ReaderAppSingletonComponent.Factory {
        private Factory() {
        }

        @Override
        public ReaderAppSingletonComponent create(Context context, ReaderEntryPoint readerEntryPoint) {
            // Both arguments pass through G6.b_2.a here, at creation time, before any dependency
            // is requested.
            G6.b_2.a(context);
            G6.b_2.a(readerEntryPoint);
            // The argument order is swapped: create takes (context, readerEntryPoint), while the
            // constructor takes (readerEntryPoint, context).
            return new ReaderAppSingletonComponentImpl(readerEntryPoint, context);
        }
    }

    /**
     * This component keeps only readerEntryPoint and two provider fields. Every other dependency
     * is either fetched from readerEntryPoint on each request or built new by the private methods
     * below. Objects built here are therefore shared between injection targets only when
     * readerEntryPoint itself hands out the same instance.
     */
    public static final class ReaderAppSingletonComponentImpl implements ReaderAppSingletonComponent {
        private final ReaderEntryPoint readerEntryPoint;

        /**
         * This self-reference is handed to each SwitchingProvider. It is a field initializer, so
         * it is already set when the constructor body and initialize run.
         */
        private final ReaderAppSingletonComponentImpl readerAppSingletonComponentImpl = this;

        private H6.a_2<ReaderMfaPreferenceStorage> readerMfaPreferenceStorageProvider;

        private H6.a_2<EndpointResolver> endpointResolverProvider;

        private ReaderAppSingletonComponentImpl(ReaderEntryPoint readerEntryPoint, Context context) {


            // readerEntryPoint is assigned before initialize. The SwitchingProvider created there
            // reads readerEntryPoint through this instance when it builds an EndpointResolver, and
            // every builder method below also depends on it.
            this.readerEntryPoint = readerEntryPoint;
            initialize(readerEntryPoint, context);

        }

        /**
         * This reads readerMfaPreferenceStorageProvider, which is set in initialize.
         * loginViewModelFactory() and sSOLoginViewModelFactory() each build their own
         * AppAuthRequestConfigProvider, but both obtain the MFA storage through this same provider
         * field. LocaleUtils and UriWrapper are new on each call.
         */
        private AppAuthRequestConfigProvider appAuthRequestConfigProvider() {
            return new AppAuthRequestConfigProvider(G6.b_2.b(readerEntryPoint.context()), G6.b_2.b(readerEntryPoint.deviceInformation()), G6.b_2.b(readerEntryPoint.configProvider()), new LocaleUtils(), readerMfaPreferenceStorageProvider.get(), new UriWrapper());
        }

        private AutoReceiptSettingsViewModel.AutoReceiptsViewModelFactory autoReceiptsViewModelFactory() {
            return new AutoReceiptSettingsViewModel.AutoReceiptsViewModelFactory(G6.b_2.b(readerEntryPoint.analytics()), G6.b_2.b(readerEntryPoint.identityModel()), G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
        }

        private BluetoothHelper bluetoothHelper() {
            return new BluetoothHelper(G6.b_2.b(readerEntryPoint.context()), G6.b_2.b(readerEntryPoint.configProvider()));
        }

        /**
         * firmwareDownloadController() builds its own NetworkUtils. The controller and its
         * download controller therefore hold two separate NetworkUtils objects, and both read
         * endpointResolverProvider, which initialize must already have set.
         */
        private CardReaderFirmwareUpdateController cardReaderFirmwareUpdateController() {
            return new CardReaderFirmwareUpdateController(G6.b_2.b(readerEntryPoint.readerQualityIndicatorEventHandler()), G6.b_2.b(readerEntryPoint.cardReaderHelper()), G6.b_2.b(readerEntryPoint.readerCoreManager()), G6.b_2.b(readerEntryPoint.rpcReaderManager()), networkUtils(), firmwareDownloadController(), G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()), G6.b_2.b(readerEntryPoint.readerPreferencesManager()), readerFirmwareUpdateTracking(), G6.b_2.b(readerEntryPoint.remoteConfig()));
        }

        /**
         * cardReaderTileMapper() and toggleHeaderMapper() each build their own
         * CardReaderTileHelper, and a third is passed directly. One call therefore makes three
         * CardReaderTileHelper objects, each with its own BluetoothHelper and
         * CardReaderFirmwareUpdateController, so state held in one helper is not seen by the other
         * two.
         */
        private CardReaderPageViewModel.CardReaderPageViewModelFactory cardReaderPageViewModelFactory() {
            return new CardReaderPageViewModel.CardReaderPageViewModelFactory(G6.b_2.b(readerEntryPoint.readerConfigurationModel()), cardReaderTileMapper(), merchantActivationCodeMapper(), toggleHeaderMapper(), G6.b_2.b(readerEntryPoint.readerCoreManager()), cardReaderTileHelper(), G6.b_2.b(readerEntryPoint.readerPreferencesManager()), new GetNextTroubleshootingStepUseCase());
        }

        /**
         * The constructor arguments and the later field injection each build their own helpers.
         * One call creates two BluetoothHelper, two CardReaderFirmwareUpdateController, two
         * ReaderCheckoutTracking and two UsbDiscoveryController objects. It also creates four
         * SoloUsbIdentifier objects: one direct and one inside each UsbDiscoveryController, on
         * both paths. Every call returns a new presenter.
         */
        private CardReaderPresenter cardReaderPresenter() {
            return injectCardReaderPresenter(CardReaderPresenter_Factory.newInstance(bluetoothHelper(), G6.b_2.b(readerEntryPoint.cardReaderBtSmartDiscoveryController()), G6.b_2.b(readerEntryPoint.emvCardReaderController()), G6.b_2.b(readerEntryPoint.cardReaderPaymentFlowController()), G6.b_2.b(readerEntryPoint.paymentController()), G6.b_2.b(readerEntryPoint.readerCoreManager()), cardReaderFirmwareUpdateController(), G6.b_2.b(readerEntryPoint.readerPreferencesManager()), G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()), G6.b_2.b(readerEntryPoint.analytics()), G6.b_2.b(readerEntryPoint.cardReaderMetricsHelper()), readerCheckoutTracking(), G6.b_2.b(readerEntryPoint.cardReaderHelper()), G6.b_2.b(readerEntryPoint.locationManager()), G6.b_2.b(readerEntryPoint.configProvider()), G6.b_2.b(readerEntryPoint.tipOnCardReaderHelper()), G6.b_2.b(readerEntryPoint.readerQualityIndicatorEventHandler()), G6.b_2.b(readerEntryPoint.identityModel()), usbDiscoveryController(), G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()), new GetNextTroubleshootingStepUseCase(), soloUsbIdentifier()));
        }

        private CardReaderTileHelper cardReaderTileHelper() {
            return new CardReaderTileHelper(G6.b_2.b(readerEntryPoint.readerCoreManager()), bluetoothHelper(), G6.b_2.b(readerEntryPoint.identityModel()), G6.b_2.b(readerEntryPoint.cardReaderHelper()), G6.b_2.b(readerEntryPoint.readerPreferencesManager()), cardReaderFirmwareUpdateController(), new GetCardReaderPageIconUseCase(), getReaderMarketingNameUseCase());
        }

        private CardReaderTileMapper cardReaderTileMapper() {
            return new CardReaderTileMapper(G6.b_2.b(readerEntryPoint.context()), cardReaderTileHelper(), G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
        }

        private FeatureFlagPreferenceManager featureFlagPreferenceManager() {
            return new FeatureFlagPreferenceManager(G6.b_2.b(readerEntryPoint.sharedPreferences()), featureFlagProvider());
        }

        private FeatureFlagProvider featureFlagProvider() {
            return new FeatureFlagProvider(G6.b_2.b(readerEntryPoint.configProvider()));
        }

        private FeatureSettingsUpdateHandler featureSettingsUpdateHandler() {
            return new FeatureSettingsUpdateHandler(G6.b_2.b(readerEntryPoint.readerConfigurationModel()), G6.b_2.b(readerEntryPoint.rpcReaderManager()));
        }

        /**
         * featureFlagProvider() is called twice here, once directly and once inside
         * featureFlagPreferenceManager(). FeatureUtils and its preference manager therefore get
         * two separate FeatureFlagProvider objects over the same config provider.
         */
        private FeatureUtils featureUtils() {
            return new FeatureUtils(featureFlagPreferenceManager(), featureFlagProvider());
        }

        /**
         * Each call builds its own NetworkUtils, and with it another read of
         * endpointResolverProvider.
         */
        private FirmwareDownloadController firmwareDownloadController() {
            return new FirmwareDownloadController(networkUtils());
        }

        private FirmwareUpdateUtil firmwareUpdateUtil() {
            return new FirmwareUpdateUtil(G6.b_2.b(readerEntryPoint.cardReaderHelper()), G6.b_2.b(readerEntryPoint.remoteConfig()));
        }

        private GetBaseSupportUrlByCountryUseCase getBaseSupportUrlByCountryUseCase() {
            return new GetBaseSupportUrlByCountryUseCase(G6.b_2.b(readerEntryPoint.identityModel()));
        }

        private GetCardReaderSetupActivityIntentUseCase getCardReaderSetupActivityIntentUseCase() {
            return new GetCardReaderSetupActivityIntentUseCase(soloUsbIdentifier(), G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
        }

        private GetMobileDeviceTypeUseCase getMobileDeviceTypeUseCase() {
            return new GetMobileDeviceTypeUseCase(G6.b_2.b(readerEntryPoint.configProvider()));
        }

        private GetReaderMarketingNameUseCase getReaderMarketingNameUseCase() {
            return new GetReaderMarketingNameUseCase(G6.b_2.b(readerEntryPoint.identityModel()));
        }

        private GetTroubleshootedReaderArrayByCountryUseCase getTroubleshootedReaderArrayByCountryUseCase() {
            return new GetTroubleshootedReaderArrayByCountryUseCase(G6.b_2.b(readerEntryPoint.identityModel()));
        }

        /**
         * Each call rebuilds RegisterSsoFeatureFlag and the RegisterRemoteConfig under it.
         * LoginActivity, TxFailedFragment and LogoutReaderUtils each receive their own toggle.
         */
        private IdentityAuthLoginToggle identityAuthLoginToggle() {
            return new IdentityAuthLoginToggle(G6.b_2.b(readerEntryPoint.configProvider()), G6.b_2.b(readerEntryPoint.identityPreferencesManager()), G6.b_2.b(readerEntryPoint.affiliateModel()), registerSsoFeatureFlag());
        }

        @SuppressWarnings("unchecked")
        private void initialize(final ReaderEntryPoint readerEntryPoint, final Context context) {
            // Only these two bindings are kept in fields. Every other method in this class either
            // builds a new object per call or asks readerEntryPoint again. Both fields stay null
            // until this method runs, and appAuthRequestConfigProvider() and networkUtils()
            // dereference them, which is why the constructor calls initialize before returning.
            this.readerMfaPreferenceStorageProvider = G6.c_2.a(new SwitchingProvider<ReaderMfaPreferenceStorage>(readerAppSingletonComponentImpl, 0));
            // The id passed here must match a case in SwitchingProvider.get(). The two providers
            // go through different G6 helpers, so keep each id with the helper it uses now when
            // adding or moving bindings.
            this.endpointResolverProvider = G6.a_2.b(new SwitchingProvider<EndpointResolver>(readerAppSingletonComponentImpl, 1));
        }

        /**
         * The CardReaderPaymentFragment injector runs before this fragment's own. Both set an
         * event bus wrapper, and each reads readerEntryPoint.eventBusWrapperProvider() separately,
         * so the two fields match only if that method returns the same object on every call.
         */
        private ApplicationSelectionFragment injectApplicationSelectionFragment(ApplicationSelectionFragment instance) {
            CardReaderPaymentFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            ApplicationSelectionFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        /**
         * Each activity injection gets a newly built view-model factory.
         */
        private AutoReceiptSettingsActivity injectAutoReceiptSettingsActivity(AutoReceiptSettingsActivity instance) {
            AutoReceiptSettingsActivity_MembersInjector.injectViewModelFactory(instance, autoReceiptsViewModelFactory());
            return instance;
        }

        private BluetoothResetInstructionsFragment injectBluetoothResetInstructionsFragment(BluetoothResetInstructionsFragment instance) {
            BluetoothResetInstructionsFragment_MembersInjector.injectWebUtil(instance, webUtil());
            BluetoothResetInstructionsFragment_MembersInjector.injectAppConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            BluetoothResetInstructionsFragment_MembersInjector.injectGetBluetoothResetInstructionsUiModelUseCase(instance, new GetBluetoothResetInstructionsUiModelUseCase());
            BluetoothResetInstructionsFragment_MembersInjector.injectGetBaseSupportUrlByCountryUseCase(instance, getBaseSupportUrlByCountryUseCase());
            BluetoothResetInstructionsFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            return instance;
        }

        private BluetoothSetupInstructionsFragment injectBluetoothSetupInstructionsFragment(BluetoothSetupInstructionsFragment instance) {
            BluetoothSetupInstructionsFragment_MembersInjector.injectWebUtil(instance, webUtil());
            BluetoothSetupInstructionsFragment_MembersInjector.injectAppConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            BluetoothSetupInstructionsFragment_MembersInjector.injectGetBluetoothSetupInstructionsUiModelUseCase(instance, new GetBluetoothSetupInstructionsUiModelUseCase());
            BluetoothSetupInstructionsFragment_MembersInjector.injectGetBaseSupportUrlByCountryUseCase(instance, getBaseSupportUrlByCountryUseCase());
            return instance;
        }

        private BtConnectionFailureFragment injectBtConnectionFailureFragment(BtConnectionFailureFragment instance) {
            BtConnectionFailureFragment_MembersInjector.injectWebUtil(instance, webUtil());
            BtConnectionFailureFragment_MembersInjector.injectConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            BtConnectionFailureFragment_MembersInjector.injectGetBtConnectionFailureUiModelUseCase(instance, new GetBtConnectionFailureUiModelUseCase());
            BtConnectionFailureFragment_MembersInjector.injectGetBaseSupportUrlByCountryUseCase(instance, getBaseSupportUrlByCountryUseCase());
            BtConnectionFailureFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            BtConnectionFailureFragment_MembersInjector.injectGetMobileDeviceTypeUseCase(instance, getMobileDeviceTypeUseCase());
            return instance;
        }

        /**
         * The BtTroubleshootingFragment members are set first and then the BtResetHomeFragment
         * ones. readerOSUtils() is new on each injection.
         */
        private BtResetHomeFragment injectBtResetHomeFragment(BtResetHomeFragment instance) {
            BtTroubleshootingFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            BtTroubleshootingFragment_MembersInjector.injectMBtTroubleshootingPresenter(instance, G6.b_2.b(readerEntryPoint.btTroubleshootingPresenter()));
            BtTroubleshootingFragment_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            BtResetHomeFragment_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            BtResetHomeFragment_MembersInjector.injectMOSUtilsReader(instance, readerOSUtils());
            return instance;
        }

        private BtResetOptionFragment injectBtResetOptionFragment(BtResetOptionFragment instance) {
            BtResetOptionFragment_MembersInjector.injectGetBtResetOptionUiModelUseCase(instance, new GetBtResetOptionUiModelUseCase());
            BtResetOptionFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            BtResetOptionFragment_MembersInjector.injectToggleBluetoothUseCase(instance, toggleBluetoothUseCase());
            BtResetOptionFragment_MembersInjector.injectBluetoothHelper(instance, bluetoothHelper());
            BtResetOptionFragment_MembersInjector.injectBluetoothStateChangeHelper(instance, G6.b_2.b(readerEntryPoint.bluetoothStateChangeHelper()));
            return instance;
        }

        private BtTroubleshootingActivity injectBtTroubleshootingActivity(BtTroubleshootingActivity instance) {
            BtTroubleshootingActivity_MembersInjector.injectMBtTroubleshootingPresenter(instance, G6.b_2.b(readerEntryPoint.btTroubleshootingPresenter()));
            BtTroubleshootingActivity_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        private BtTroubleshootingFragment injectBtTroubleshootingFragment(BtTroubleshootingFragment instance) {
            BtTroubleshootingFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            BtTroubleshootingFragment_MembersInjector.injectMBtTroubleshootingPresenter(instance, G6.b_2.b(readerEntryPoint.btTroubleshootingPresenter()));
            BtTroubleshootingFragment_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            return instance;
        }

        /**
         * cardReaderPageViewModelFactory() builds the full tile-helper graph while the activity is
         * being injected, not when a view model is later requested.
         */
        private CardReaderPageActivity injectCardReaderPageActivity(CardReaderPageActivity instance) {
            CardReaderPageActivity_MembersInjector.injectReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            CardReaderPageActivity_MembersInjector.injectViewModelFactory(instance, cardReaderPageViewModelFactory());
            CardReaderPageActivity_MembersInjector.injectFeatureSettingsHandler(instance, featureSettingsUpdateHandler());
            CardReaderPageActivity_MembersInjector.injectGetCardReaderSetupActivityIntentUseCase(instance, getCardReaderSetupActivityIntentUseCase());
            CardReaderPageActivity_MembersInjector.injectPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            CardReaderPageActivity_MembersInjector.injectEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        /**
         * transactionStatusScreenMigrationHelper() is built during injection. The remote config,
         * Gson, user details and TxResultApi it receives are therefore fetched from
         * readerEntryPoint at this point.
         */
        private CardReaderPaymentAPIDrivenPageActivity injectCardReaderPaymentAPIDrivenPageActivity(CardReaderPaymentAPIDrivenPageActivity instance) {
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMCardReaderPaymentFlowController(instance, G6.b_2.b(readerEntryPoint.cardReaderPaymentFlowController()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMLocationManager(instance, G6.b_2.b(readerEntryPoint.locationManager()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMReaderAffiliateHelper(instance, readerAffiliateHelper());
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMIdentityModel(instance, G6.b_2.b(readerEntryPoint.identityModel()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMRpcReaderManager(instance, G6.b_2.b(readerEntryPoint.rpcReaderManager()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMTipOnCardReaderHelper(instance, G6.b_2.b(readerEntryPoint.tipOnCardReaderHelper()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMTransactionStatusScreenMigrationHelper(instance, transactionStatusScreenMigrationHelper());
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMTxResultApi(instance, G6.b_2.b(readerEntryPoint.txResultApi()));
            CardReaderPaymentAPIDrivenPageActivity_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            return instance;
        }

        private CardReaderPaymentFragment injectCardReaderPaymentFragment(CardReaderPaymentFragment instance) {
            CardReaderPaymentFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        /**
         * This runs after CardReaderPresenter_Factory.newInstance has supplied the constructor
         * arguments. The values set here are fetched or built again, so a field set both ways ends
         * up holding the object passed here, not the one given to the constructor.
         */
        private CardReaderPresenter injectCardReaderPresenter(CardReaderPresenter instance) {
            CardReaderPresenter_MembersInjector.injectMBluetoothHelper(instance, bluetoothHelper());
            CardReaderPresenter_MembersInjector.injectMCardReaderBTSmartDiscoveryController(instance, G6.b_2.b(readerEntryPoint.cardReaderBtSmartDiscoveryController()));
            CardReaderPresenter_MembersInjector.injectMEmvCardReaderController(instance, G6.b_2.b(readerEntryPoint.emvCardReaderController()));
            CardReaderPresenter_MembersInjector.injectMCardReaderPaymentFlowController(instance, G6.b_2.b(readerEntryPoint.cardReaderPaymentFlowController()));
            CardReaderPresenter_MembersInjector.injectMPaymentController(instance, G6.b_2.b(readerEntryPoint.paymentController()));
            CardReaderPresenter_MembersInjector.injectMReaderCoreManager(instance, G6.b_2.b(readerEntryPoint.readerCoreManager()));
            CardReaderPresenter_MembersInjector.injectMCardReaderFirmwareUpdateController(instance, cardReaderFirmwareUpdateController());
            CardReaderPresenter_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            CardReaderPresenter_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            CardReaderPresenter_MembersInjector.injectMRemoteConfig(instance, G6.b_2.b(readerEntryPoint.remoteConfig()));
            CardReaderPresenter_MembersInjector.injectMAnalyticsTracker(instance, G6.b_2.b(readerEntryPoint.analytics()));
            CardReaderPresenter_MembersInjector.injectMCardReaderMetricsHelper(instance, G6.b_2.b(readerEntryPoint.cardReaderMetricsHelper()));
            CardReaderPresenter_MembersInjector.injectMReaderCheckoutTracking(instance, readerCheckoutTracking());
            CardReaderPresenter_MembersInjector.injectMCardReaderHelper(instance, G6.b_2.b(readerEntryPoint.cardReaderHelper()));
            CardReaderPresenter_MembersInjector.injectMLocationManager(instance, G6.b_2.b(readerEntryPoint.locationManager()));
            CardReaderPresenter_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPresenter_MembersInjector.injectMTipOnCardReaderHelper(instance, G6.b_2.b(readerEntryPoint.tipOnCardReaderHelper()));
            CardReaderPresenter_MembersInjector.injectMReaderQualityIndicatorEventHandler(instance, G6.b_2.b(readerEntryPoint.readerQualityIndicatorEventHandler()));
            CardReaderPresenter_MembersInjector.injectMIdentityModel(instance, G6.b_2.b(readerEntryPoint.identityModel()));
            CardReaderPresenter_MembersInjector.injectMUsbDiscoveryController(instance, usbDiscoveryController());
            CardReaderPresenter_MembersInjector.injectMSoloUsbIdentifier(instance, soloUsbIdentifier());
            CardReaderPresenter_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        /**
         * The firmware update controller injected here is newly built. It is not the one held by
         * any CardReaderPresenter, and it has its own NetworkUtils objects.
         */
        private CardReaderSetupActivity injectCardReaderSetupActivity(CardReaderSetupActivity instance) {
            CardReaderSetupActivity_MembersInjector.injectMBluetoothHelper(instance, bluetoothHelper());
            CardReaderSetupActivity_MembersInjector.injectMBluetoothStateChangeHelper(instance, G6.b_2.b(readerEntryPoint.bluetoothStateChangeHelper()));
            CardReaderSetupActivity_MembersInjector.injectMSetupController(instance, G6.b_2.b(readerEntryPoint.cardReaderSetupController()));
            CardReaderSetupActivity_MembersInjector.injectMPinPlusFirmwareUpdateController(instance, cardReaderFirmwareUpdateController());
            CardReaderSetupActivity_MembersInjector.injectMAnalyticsTracker(instance, G6.b_2.b(readerEntryPoint.analytics()));
            CardReaderSetupActivity_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            CardReaderSetupActivity_MembersInjector.injectMCardReaderMetricsHelper(instance, G6.b_2.b(readerEntryPoint.cardReaderMetricsHelper()));
            CardReaderSetupActivity_MembersInjector.injectMCardReaderHelper(instance, G6.b_2.b(readerEntryPoint.cardReaderHelper()));
            CardReaderSetupActivity_MembersInjector.injectMBtTroubleshootingPresenter(instance, G6.b_2.b(readerEntryPoint.btTroubleshootingPresenter()));
            CardReaderSetupActivity_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderSetupActivity_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderSetupActivity_MembersInjector.injectMPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            CardReaderSetupActivity_MembersInjector.injectMSoloUsbIdentifier(instance, soloUsbIdentifier());
            CardReaderSetupActivity_MembersInjector.injectMReaderOSUtils(instance, readerOSUtils());
            CardReaderSetupActivity_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            CardReaderSetupActivity_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            CardReaderSetupActivity_MembersInjector.injectMReaderCoreManager(instance, G6.b_2.b(readerEntryPoint.readerCoreManager()));
            CardReaderSetupActivity_MembersInjector.injectMFirmwareUpdateUtil(instance, firmwareUpdateUtil());
            return instance;
        }

        /**
         * As in injectApplicationSelectionFragment, the CardReaderPaymentFragment members are set
         * first and then this fragment's own. The event bus wrapper is fetched once for each
         * injector.
         */
        private ListSelectionFragment injectListSelectionFragment(ListSelectionFragment instance) {
            CardReaderPaymentFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            ListSelectionFragment_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            ListSelectionFragment_MembersInjector.injectMLocationManager(instance, G6.b_2.b(readerEntryPoint.locationManager()));
            ListSelectionFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        private LoginActivity injectLoginActivity(LoginActivity instance) {
            LoginActivity_MembersInjector.injectMLocationManager(instance, G6.b_2.b(readerEntryPoint.locationManager()));
            LoginActivity_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            LoginActivity_MembersInjector.injectMReaderAffiliateHelper(instance, readerAffiliateHelper());
            LoginActivity_MembersInjector.injectMAnalyticsTracker(instance, G6.b_2.b(readerEntryPoint.analytics()));
            LoginActivity_MembersInjector.injectMOptimizelyAnalytics(instance, G6.b_2.b(readerEntryPoint.optimizelyAnalytics()));
            LoginActivity_MembersInjector.injectMIdentityObservabilityLogger(instance, G6.b_2.b(readerEntryPoint.identityObservabilityLogger()));
            LoginActivity_MembersInjector.injectMIdentityPreferencesManager(instance, G6.b_2.b(readerEntryPoint.identityPreferencesManager()));
            LoginActivity_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            LoginActivity_MembersInjector.injectMIdentityModel(instance, G6.b_2.b(readerEntryPoint.identityModel()));
            LoginActivity_MembersInjector.injectMRemoteConfiguration(instance, G6.b_2.b(readerEntryPoint.remoteConfig()));
            LoginActivity_MembersInjector.injectMPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            LoginActivity_MembersInjector.injectMUrlUtils(instance, urlUtils());
            LoginActivity_MembersInjector.injectMIdentityAuthLoginToggle(instance, identityAuthLoginToggle());
            LoginActivity_MembersInjector.injectMAuthRequestProvider(instance, G6.b_2.b(readerEntryPoint.authRequestProvider()));
            LoginActivity_MembersInjector.injectMLoginFlowTracker(instance, G6.b_2.b(readerEntryPoint.loginFlowTracker()));
            LoginActivity_MembersInjector.injectMRegisterSerialNumberTracking(instance, G6.b_2.b(readerEntryPoint.registerSerialNumberTracking()));
            LoginActivity_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            LoginActivity_MembersInjector.injectMCancelConsentUnauthenticatedUseCase(instance, G6.b_2.b(readerEntryPoint.cancelConsentUnauthenticatedUseCase()));
            LoginActivity_MembersInjector.injectMRpcReaderManager(instance, G6.b_2.b(readerEntryPoint.rpcReaderManager()));
            LoginActivity_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            LoginActivity_MembersInjector.injectMLoginIntentProvider(instance, G6.b_2.b(readerEntryPoint.loginIntentProvider()));
            LoginActivity_MembersInjector.injectMLoginViewModelFactory(instance, loginViewModelFactory());
            LoginActivity_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            LoginActivity_MembersInjector.injectMEnvironmentHandler(instance, G6.b_2.b(readerEntryPoint.environmentHandler()));
            LoginActivity_MembersInjector.injectMDeviceInfo(instance, G6.b_2.b(readerEntryPoint.deviceInformation()));
            return instance;
        }

        private PaymentSettingAdapter injectPaymentSettingAdapter(PaymentSettingAdapter instance) {
            PaymentSettingAdapter_MembersInjector.injectMImageLoader(instance, G6.b_2.b(readerEntryPoint.imageLoader()));
            return instance;
        }

        private PaymentSettingsFragment injectPaymentSettingsFragment(PaymentSettingsFragment instance) {
            PaymentSettingsFragment_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            PaymentSettingsFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            PaymentSettingsFragment_MembersInjector.injectMGetCardReaderSetupActivityIntentUseCase(instance, getCardReaderSetupActivityIntentUseCase());
            PaymentSettingsFragment_MembersInjector.injectMReaderCoreManager(instance, G6.b_2.b(readerEntryPoint.readerCoreManager()));
            PaymentSettingsFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            PaymentSettingsFragment_MembersInjector.injectMRpcReaderManager(instance, G6.b_2.b(readerEntryPoint.rpcReaderManager()));
            return instance;
        }

        private PinPlusBluetoothDiscoveryFragment injectPinPlusBluetoothDiscoveryFragment(PinPlusBluetoothDiscoveryFragment instance) {
            PinPlusBluetoothDiscoveryFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        private PinPlusBtMoreHelpFragment injectPinPlusBtMoreHelpFragment(PinPlusBtMoreHelpFragment instance) {
            PinPlusBtMoreHelpFragment_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            PinPlusBtMoreHelpFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            PinPlusBtMoreHelpFragment_MembersInjector.injectMOSUtilsReader(instance, readerOSUtils());
            return instance;
        }

        /**
         * The BtTroubleshootingFragment members are set first and then the PinPlusBtToggleFragment
         * ones. The BluetoothHelper injected here is newly built.
         */
        private PinPlusBtToggleFragment injectPinPlusBtToggleFragment(PinPlusBtToggleFragment instance) {
            BtTroubleshootingFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            BtTroubleshootingFragment_MembersInjector.injectMBtTroubleshootingPresenter(instance, G6.b_2.b(readerEntryPoint.btTroubleshootingPresenter()));
            BtTroubleshootingFragment_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            PinPlusBtToggleFragment_MembersInjector.injectMBluetoothHelper(instance, bluetoothHelper());
            PinPlusBtToggleFragment_MembersInjector.injectMBluetoothStateChangeHelper(instance, G6.b_2.b(readerEntryPoint.bluetoothStateChangeHelper()));
            PinPlusBtToggleFragment_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            return instance;
        }

        private PinPlusErrorFragment injectPinPlusErrorFragment(PinPlusErrorFragment instance) {
            PinPlusErrorFragment_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            PinPlusErrorFragment_MembersInjector.injectMOSUtilsReader(instance, readerOSUtils());
            return instance;
        }

        private PinPlusFirmwareUploadFailedFragment injectPinPlusFirmwareUploadFailedFragment(PinPlusFirmwareUploadFailedFragment instance) {
            PinPlusFirmwareUploadFailedFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            return instance;
        }

        private PinPlusFirmwareUploadOngoingFragment injectPinPlusFirmwareUploadOngoingFragment(PinPlusFirmwareUploadOngoingFragment instance) {
            PinPlusFirmwareUploadOngoingFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            PinPlusFirmwareUploadOngoingFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        private PinPlusOverlayPageFragment injectPinPlusOverlayPageFragment(PinPlusOverlayPageFragment instance) {
            PinPlusOverlayPageFragment_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            PinPlusOverlayPageFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        /**
         * The PinPlusBluetoothDiscoveryFragment member is set first and then the setup controller
         * for this fragment.
         */
        private PinPlusSelectBtSmartDiscoveryFragment injectPinPlusSelectBtSmartDiscoveryFragment(PinPlusSelectBtSmartDiscoveryFragment instance) {
            PinPlusBluetoothDiscoveryFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            PinPlusSelectBtSmartDiscoveryFragment_MembersInjector.injectMSetupController(instance, G6.b_2.b(readerEntryPoint.cardReaderSetupController()));
            return instance;
        }

        /**
         * The CardReaderPaymentFragment members are set first. The affiliate model and event bus
         * are then fetched again for this fragment's own injector.
         */
        private ReadCardFragment injectReadCardFragment(ReadCardFragment instance) {
            CardReaderPaymentFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            ReadCardFragment_MembersInjector.injectMImageLoader(instance, G6.b_2.b(readerEntryPoint.imageLoader()));
            ReadCardFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            ReadCardFragment_MembersInjector.injectMReaderAffiliateHelper(instance, readerAffiliateHelper());
            ReadCardFragment_MembersInjector.injectMReaderPreferencesManager(instance, G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
            ReadCardFragment_MembersInjector.injectMCardReaderHelper(instance, G6.b_2.b(readerEntryPoint.cardReaderHelper()));
            ReadCardFragment_MembersInjector.injectMGetCardReaderSetupActivityIntentUseCase(instance, getCardReaderSetupActivityIntentUseCase());
            ReadCardFragment_MembersInjector.injectMBtTroubleshootingPresenter(instance, G6.b_2.b(readerEntryPoint.btTroubleshootingPresenter()));
            ReadCardFragment_MembersInjector.injectMPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            // Each ReadCardFragment injection builds a new CardReaderPresenter with its whole
            // helper graph, as counted at cardReaderPresenter(). Presenters are never shared
            // between fragments.
            ReadCardFragment_MembersInjector.injectMCardReaderPresenter(instance, cardReaderPresenter());
            ReadCardFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        /**
         * logoutReaderUtils() builds an IdentityAuthLoginToggle chain during injection. This call
         * therefore also constructs a RegisterRemoteConfig from readerEntryPoint's context, config
         * provider, remote config and Gson.
         */
        private ReaderModuleCoreState injectReaderModuleCoreState(ReaderModuleCoreState instance) {
            ReaderModuleCoreState_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            ReaderModuleCoreState_MembersInjector.injectMReaderCoreManager(instance, G6.b_2.b(readerEntryPoint.readerCoreManager()));
            ReaderModuleCoreState_MembersInjector.injectMLogoutReaderUtilsProvider(instance, logoutReaderUtils());
            ReaderModuleCoreState_MembersInjector.injectMEnvironmentHandler(instance, G6.b_2.b(readerEntryPoint.environmentHandler()));
            return instance;
        }

        private ReaderNotFoundFragment injectReaderNotFoundFragment(ReaderNotFoundFragment instance) {
            ReaderNotFoundFragment_MembersInjector.injectGetReaderNotFoundUiModelUseCase(instance, new GetReaderNotFoundUiModelUseCase());
            ReaderNotFoundFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            return instance;
        }

        private ReaderSelectionFragment injectReaderSelectionFragment(ReaderSelectionFragment instance) {
            ReaderSelectionFragment_MembersInjector.injectGetReaderSelectionIconUseCase(instance, new GetReaderSelectionIconUseCase());
            ReaderSelectionFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            ReaderSelectionFragment_MembersInjector.injectGetTroubleshootedReaderArrayByCountryUseCase(instance, getTroubleshootedReaderArrayByCountryUseCase());
            return instance;
        }

        private SSOLoginActivity injectSSOLoginActivity(SSOLoginActivity instance) {
            SSOLoginActivity_MembersInjector.injectLocationManager(instance, G6.b_2.b(readerEntryPoint.locationManager()));
            SSOLoginActivity_MembersInjector.injectPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            SSOLoginActivity_MembersInjector.injectViewModelFactory(instance, sSOLoginViewModelFactory());
            SSOLoginActivity_MembersInjector.injectLoginIntentProvider(instance, G6.b_2.b(readerEntryPoint.loginIntentProvider()));
            SSOLoginActivity_MembersInjector.injectReaderAffiliateHelper(instance, readerAffiliateHelper());
            SSOLoginActivity_MembersInjector.injectEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            SSOLoginActivity_MembersInjector.injectAuthRequestProvider(instance, G6.b_2.b(readerEntryPoint.authRequestProvider()));
            return instance;
        }

        /**
         * The CardReaderPaymentFragment members are set first and then the SignatureFragment ones.
         * The event bus wrapper is fetched once for each.
         */
        private SignatureFragment injectSignatureFragment(SignatureFragment instance) {
            CardReaderPaymentFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            SignatureFragment_MembersInjector.injectMReaderCoreManager(instance, G6.b_2.b(readerEntryPoint.readerCoreManager()));
            SignatureFragment_MembersInjector.injectMImageLoader(instance, G6.b_2.b(readerEntryPoint.imageLoader()));
            SignatureFragment_MembersInjector.injectMReaderConfigurationModel(instance, G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
            SignatureFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        private StopAutoReceiptsNotificationModal injectStopAutoReceiptsNotificationModal(StopAutoReceiptsNotificationModal instance) {
            StopAutoReceiptsNotificationModal_MembersInjector.injectAnalytics(instance, G6.b_2.b(readerEntryPoint.analytics()));
            StopAutoReceiptsNotificationModal_MembersInjector.injectEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            return instance;
        }

        private SumUpBtSmartScanner injectSumUpBtSmartScanner(SumUpBtSmartScanner instance) {
            SumUpBtSmartScanner_MembersInjector.injectMBluetoothStateChangeHelper(instance, G6.b_2.b(readerEntryPoint.bluetoothStateChangeHelper()));
            SumUpBtSmartScanner_MembersInjector.injectMObservabilityAdapter(instance, G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()));
            SumUpBtSmartScanner_MembersInjector.injectMAnalyticsTracker(instance, G6.b_2.b(readerEntryPoint.analytics()));
            return instance;
        }

        /**
         * Affiliate model, config provider and event bus are set through both injectors, and the
         * TxFailedFragment ones run last. A new ReceiptPresenter and IdentityAuthLoginToggle are
         * built for every injection.
         */
        private TxFailedFragment injectTxFailedFragment(TxFailedFragment instance) {
            CardReaderPaymentFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            TxFailedFragment_MembersInjector.injectMImageLoader(instance, G6.b_2.b(readerEntryPoint.imageLoader()));
            TxFailedFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            TxFailedFragment_MembersInjector.injectMIdentityAuthLoginToggle(instance, identityAuthLoginToggle());
            TxFailedFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            TxFailedFragment_MembersInjector.injectMLoginIntentProvider(instance, G6.b_2.b(readerEntryPoint.loginIntentProvider()));
            TxFailedFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            TxFailedFragment_MembersInjector.injectMReceiptPresenter(instance, receiptPresenter());
            TxFailedFragment_MembersInjector.injectMPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            return instance;
        }

        /**
         * The CardReaderPaymentFragment members are set first and then this fragment's own. Each
         * injection builds a new ReceiptPresenter and a new CoroutinesDispatcherProvider.
         */
        private TxSuccessFragment injectTxSuccessFragment(TxSuccessFragment instance) {
            CardReaderPaymentFragment_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            CardReaderPaymentFragment_MembersInjector.injectMConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            CardReaderPaymentFragment_MembersInjector.injectMEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            TxSuccessFragment_MembersInjector.injectImageLoader(instance, G6.b_2.b(readerEntryPoint.imageLoader()));
            TxSuccessFragment_MembersInjector.injectAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            TxSuccessFragment_MembersInjector.injectPermissionUtils(instance, G6.b_2.b(readerEntryPoint.permissionUtils()));
            TxSuccessFragment_MembersInjector.injectAnalytics(instance, G6.b_2.b(readerEntryPoint.analytics()));
            TxSuccessFragment_MembersInjector.injectConfigProvider(instance, G6.b_2.b(readerEntryPoint.configProvider()));
            TxSuccessFragment_MembersInjector.injectEventBusWrapper(instance, G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()));
            TxSuccessFragment_MembersInjector.injectReceiptPresenter(instance, receiptPresenter());
            TxSuccessFragment_MembersInjector.injectCoroutinesDispatcherProvider(instance, new CoroutinesDispatcherProvider());
            return instance;
        }

        private ListSelectionAdapter.ViewHolder injectViewHolder(ListSelectionAdapter.ViewHolder instance) {
            ListSelectionAdapter_ViewHolder_MembersInjector.injectMImageLoader(instance, G6.b_2.b(readerEntryPoint.imageLoader()));
            return instance;
        }

        /**
         * The jsonEnvelope members (identity, affiliate, reader core manager) are set before
         * rpcAction's own location manager and environment handler.
         */
        private rpcAction injectrpcAction(rpcAction instance) {
            jsonEnvelope_MembersInjector.injectMIdentityModel(instance, G6.b_2.b(readerEntryPoint.identityModel()));
            jsonEnvelope_MembersInjector.injectMAffiliateModel(instance, G6.b_2.b(readerEntryPoint.affiliateModel()));
            jsonEnvelope_MembersInjector.injectMReaderCoreManager(instance, G6.b_2.b(readerEntryPoint.readerCoreManager()));
            rpcAction_MembersInjector.injectMLocationManager(instance, G6.b_2.b(readerEntryPoint.locationManager()));
            rpcAction_MembersInjector.injectMEnvironmentHandler(instance, G6.b_2.b(readerEntryPoint.environmentHandler()));
            return instance;
        }

        private LoginViewModel.Factory loginViewModelFactory() {
            return new LoginViewModel.Factory(G6.b_2.b(readerEntryPoint.firebaseWrapper()), G6.b_2.b(readerEntryPoint.optimizelyAnalytics()), appAuthRequestConfigProvider(), G6.b_2.b(readerEntryPoint.authRequestProvider()), G6.b_2.b(readerEntryPoint.identityObservabilityLogger()));
        }

        private LogoutReaderUtils logoutReaderUtils() {
            return new LogoutReaderUtils(G6.b_2.b(readerEntryPoint.identityModel()), identityAuthLoginToggle(), G6.b_2.b(readerEntryPoint.readerPreferencesManager()), G6.b_2.b(readerEntryPoint.identityPreferencesManager()), G6.b_2.b(readerEntryPoint.authRequestProvider()), G6.b_2.b(readerEntryPoint.affiliateModel()), G6.b_2.b(readerEntryPoint.rpcReaderManager()), G6.b_2.b(readerEntryPoint.readerCoreManager()));
        }

        private MerchantActivationCodeMapper merchantActivationCodeMapper() {
            return new MerchantActivationCodeMapper(G6.b_2.b(readerEntryPoint.context()), G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
        }

        private MergedCheckoutFeatureFlag mergedCheckoutFeatureFlag() {
            return new MergedCheckoutFeatureFlag(G6.b_2.b(readerEntryPoint.cardReaderHelper()), G6.b_2.b(readerEntryPoint.remoteConfig()), G6.b_2.b(readerEntryPoint.configProvider()));
        }

        /**
         * This reads endpointResolverProvider, so it depends on initialize having run. The
         * OkHttpClient is fetched from readerEntryPoint on every call.
         */
        private NetworkUtils networkUtils() {
            return new NetworkUtils(endpointResolverProvider.get(), G6.b_2.b(readerEntryPoint.okHttpClient()));
        }

        private OSUtils oSUtils() {
            return new OSUtils(G6.b_2.b(readerEntryPoint.context()), G6.b_2.b(readerEntryPoint.configProvider()));
        }

        private PreferenceStorageBuilder preferenceStorageBuilder() {
            return new PreferenceStorageBuilder(G6.b_2.b(readerEntryPoint.context()));
        }

        private ReaderAffiliateHelper readerAffiliateHelper() {
            return new ReaderAffiliateHelper(G6.b_2.b(readerEntryPoint.configProvider()), G6.b_2.b(readerEntryPoint.affiliateModel()));
        }

        private ReaderCheckoutTracking readerCheckoutTracking() {
            return new ReaderCheckoutTracking(G6.b_2.b(readerEntryPoint.analytics()), G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()), G6.b_2.b(readerEntryPoint.configProvider()), G6.b_2.b(readerEntryPoint.identityModel()), G6.b_2.b(readerEntryPoint.readerCoreManager()), G6.b_2.b(readerEntryPoint.cardReaderHelper()), G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
        }

        private ReaderFirmwareUpdateTracking readerFirmwareUpdateTracking() {
            return new ReaderFirmwareUpdateTracking(G6.b_2.b(readerEntryPoint.analytics()), G6.b_2.b(readerEntryPoint.cardReaderHelper()), G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
        }

        private ReaderOSUtils readerOSUtils() {
            return new ReaderOSUtils(G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
        }

        private ReceiptPresenter receiptPresenter() {
            return new ReceiptPresenter(G6.b_2.b(readerEntryPoint.affiliateModel()), G6.b_2.b(readerEntryPoint.identityModel()), G6.b_2.b(readerEntryPoint.readerObservabilityAdapter()), G6.b_2.b(readerEntryPoint.autoReceiptFeatureFlag()), G6.b_2.b(readerEntryPoint.analytics()), G6.b_2.b(readerEntryPoint.configProvider()), G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()), G6.b_2.b(readerEntryPoint.receiptPrinterInterface()), G6.b_2.b(readerEntryPoint.readerPreferencesManager()));
        }

        private RegisterRemoteConfig registerRemoteConfig() {
            return new RegisterRemoteConfig(G6.b_2.b(readerEntryPoint.context()), G6.b_2.b(readerEntryPoint.configProvider()), G6.b_2.b(readerEntryPoint.remoteConfig()), G6.b_2.b(readerEntryPoint.gson()));
        }

        private RegisterSsoFeatureFlag registerSsoFeatureFlag() {
            return new RegisterSsoFeatureFlag(registerRemoteConfig());
        }

        private SSOLoginViewModel.Factory sSOLoginViewModelFactory() {
            return new SSOLoginViewModel.Factory(G6.b_2.b(readerEntryPoint.analytics()), G6.b_2.b(readerEntryPoint.optimizelyAnalytics()), G6.b_2.b(readerEntryPoint.identityObservabilityLogger()), G6.b_2.b(readerEntryPoint.identityPreferencesManager()), G6.b_2.b(readerEntryPoint.readerConfigurationModel()), G6.b_2.b(readerEntryPoint.identityModel()), G6.b_2.b(readerEntryPoint.remoteConfig()), G6.b_2.b(readerEntryPoint.loginFlowTracker()), G6.b_2.b(readerEntryPoint.authRequestProvider()), G6.b_2.b(readerEntryPoint.cancelConsentUnauthenticatedUseCase()), G6.b_2.b(readerEntryPoint.loginMigrationTrialHelper()), G6.b_2.b(readerEntryPoint.rpcReaderManager()), G6.b_2.b(readerEntryPoint.readerPreferencesManager()), G6.b_2.b(readerEntryPoint.firebaseWrapper()), G6.b_2.b(readerEntryPoint.affiliateModel()), G6.b_2.b(readerEntryPoint.configProvider()), G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()), G6.b_2.b(readerEntryPoint.deviceInformation()), appAuthRequestConfigProvider());
        }

        /**
         * Each call builds a full FeatureUtils chain. One SoloUsbIdentifier costs a FeatureUtils,
         * a FeatureFlagPreferenceManager and two FeatureFlagProvider objects.
         */
        private SoloUsbIdentifier soloUsbIdentifier() {
            return new SoloUsbIdentifier(G6.b_2.b(readerEntryPoint.context()), G6.b_2.b(readerEntryPoint.usbManager()), featureUtils());
        }

        private ToggleBluetoothUseCase toggleBluetoothUseCase() {
            return new ToggleBluetoothUseCase(bluetoothHelper());
        }

        private ToggleHeaderMapper toggleHeaderMapper() {
            return new ToggleHeaderMapper(G6.b_2.b(readerEntryPoint.context()), cardReaderTileHelper(), G6.b_2.b(readerEntryPoint.readerConfigurationModel()));
        }

        private TransactionStatusScreenFeatureFlag transactionStatusScreenFeatureFlag() {
            return new TransactionStatusScreenFeatureFlag(G6.b_2.b(readerEntryPoint.remoteConfig()), featureUtils(), G6.b_2.b(readerEntryPoint.gson()), G6.b_2.b(readerEntryPoint.userDetailProvider()), G6.b_2.b(readerEntryPoint.configProvider()));
        }

        /**
         * txResultApi() is fetched twice, once directly and once inside
         * TransactionSuccessScreenFactory. featureUtils() adds its own pair of FeatureFlagProvider
         * objects.
         */
        private TransactionStatusScreenMigrationHelper transactionStatusScreenMigrationHelper() {
            return new TransactionStatusScreenMigrationHelper(G6.b_2.b(readerEntryPoint.txResultApi()), transactionStatusScreenFeatureFlag(), transactionSuccessScreenFactory());
        }

        private TransactionSuccessScreenFactory transactionSuccessScreenFactory() {
            return new TransactionSuccessScreenFactory(G6.b_2.b(readerEntryPoint.txResultApi()));
        }

        private UrlUtils urlUtils() {
            return new UrlUtils(oSUtils());
        }

        /**
         * The controller carries its own SoloUsbIdentifier and a new CoroutinesDispatcherProvider.
         * A caller that also receives soloUsbIdentifier() separately gets a different instance
         * from the one inside this controller.
         */
        private UsbDiscoveryController usbDiscoveryController() {
            return new UsbDiscoveryController(G6.b_2.b(readerEntryPoint.context()), G6.b_2.b(readerEntryPoint.usbManager()), G6.b_2.b(readerEntryPoint.eventBusWrapperProvider()), readerOSUtils(), soloUsbIdentifier(), G6.b_2.b(readerEntryPoint.checkUsbPermissions()), new CoroutinesDispatcherProvider());
        }

        private WebUtil webUtil() {
            return new WebUtil(urlUtils());
        }

        @Override
        public void inject(ReaderModuleCoreState readerModuleCoreState) {
            injectReaderModuleCoreState(readerModuleCoreState);
        }

        @Override
        public void inject(LoginActivity loginActivity) {
            injectLoginActivity(loginActivity);
        }

        @Override
        public void inject(SSOLoginActivity ssoLoginActivity) {
            injectSSOLoginActivity(ssoLoginActivity);
        }

        @Override
        public void inject(rpcAction rpcAction) {
            injectrpcAction(rpcAction);
        }

        @Override
        public void inject(AutoReceiptSettingsActivity autoReceiptSettingsActivity) {
            injectAutoReceiptSettingsActivity(autoReceiptSettingsActivity);
        }

        @Override
        public void inject(BtTroubleshootingActivity btTroubleshootingActivity) {
            injectBtTroubleshootingActivity(btTroubleshootingActivity);
        }

        @Override
        public void inject(CardReaderPageActivity cardReaderPageActivity) {
            injectCardReaderPageActivity(cardReaderPageActivity);
        }

        @Override
        public void inject(CardReaderPaymentAPIDrivenPageActivity cardReaderPaymentAPIDrivenPageActivity) {
            injectCardReaderPaymentAPIDrivenPageActivity(cardReaderPaymentAPIDrivenPageActivity);
        }

        @Override
        public void inject(CardReaderPaymentFragment cardReaderPaymentFragment) {
            injectCardReaderPaymentFragment(cardReaderPaymentFragment);
        }

        @Override
        public void inject(ApplicationSelectionFragment applicationSelectionFragment) {
            injectApplicationSelectionFragment(applicationSelectionFragment);
        }

        @Override
        public void inject(CardReaderSetupActivity cardReaderSetupActivity) {
            injectCardReaderSetupActivity(cardReaderSetupActivity);
        }

        @Override
        public void inject(ListSelectionFragment listSelectionFragment) {
            injectListSelectionFragment(listSelectionFragment);
        }

        @Override
        public void inject(PaymentSettingsFragment paymentSettingsFragment) {
            injectPaymentSettingsFragment(paymentSettingsFragment);
        }

        @Override
        public void inject(PinPlusBtMoreHelpFragment pinPlusBtMoreHelpFragment) {
            injectPinPlusBtMoreHelpFragment(pinPlusBtMoreHelpFragment);
        }

        @Override
        public void inject(PinPlusBtToggleFragment pinPlusBtToggleFragment) {
            injectPinPlusBtToggleFragment(pinPlusBtToggleFragment);
        }

        @Override
        public void inject(PinPlusErrorFragment pinPlusErrorFragment) {
            injectPinPlusErrorFragment(pinPlusErrorFragment);
        }

        @Override
        public void inject(PinPlusFirmwareUploadFailedFragment pinPlusFirmwareUploadFailedFragment) {
            injectPinPlusFirmwareUploadFailedFragment(pinPlusFirmwareUploadFailedFragment);
        }

        @Override
        public void inject(PinPlusFirmwareUploadOngoingFragment pinPlusFirmwareUploadOngoingFragment) {
            injectPinPlusFirmwareUploadOngoingFragment(pinPlusFirmwareUploadOngoingFragment);
        }

        @Override
        public void inject(PinPlusOverlayPageFragment pinPlusOverlayPageFragment) {
            injectPinPlusOverlayPageFragment(pinPlusOverlayPageFragment);
        }

        @Override
        public void inject(PinPlusSelectBtSmartDiscoveryFragment pinPlusSelectBtSmartDiscoveryFragment) {
            injectPinPlusSelectBtSmartDiscoveryFragment(pinPlusSelectBtSmartDiscoveryFragment);
        }

        @Override
        public void inject(PinPlusBluetoothDiscoveryFragment pinPlusBluetoothDiscoveryFragment) {
            injectPinPlusBluetoothDiscoveryFragment(pinPlusBluetoothDiscoveryFragment);
        }

        @Override
        public void inject(ReadCardFragment readCardFragment) {
            injectReadCardFragment(readCardFragment);
        }

        @Override
        public void inject(StopAutoReceiptsNotificationModal stopAutoReceiptsNotificationModal) {
            injectStopAutoReceiptsNotificationModal(stopAutoReceiptsNotificationModal);
        }

        @Override
        public void inject(SumUpBtSmartScanner sumUpBtSmartScanner) {
            injectSumUpBtSmartScanner(sumUpBtSmartScanner);
        }

        @Override
        public void inject(TxFailedFragment txFailedFragment) {
            injectTxFailedFragment(txFailedFragment);
        }

        @Override
        public void inject(TxSuccessFragment txSuccessFragment) {
            injectTxSuccessFragment(txSuccessFragment);
        }

        @Override
        public void inject(BtTroubleshootingFragment btTroubleshootingFragment) {
            injectBtTroubleshootingFragment(btTroubleshootingFragment);
        }

        @Override
        public void inject(BtResetHomeFragment btResetHomeFragment) {
            injectBtResetHomeFragment(btResetHomeFragment);
        }

        @Override
        public void inject(PaymentSettingAdapter paymentSettingAdapter) {
            injectPaymentSettingAdapter(paymentSettingAdapter);
        }

        @Override
        public void inject(SoloUsbIdentifier soloUsbIdentifier) {

        }

        @Override
        public void inject(SignatureFragment signatureFragment) {
            injectSignatureFragment(signatureFragment);
        }

        @Override
        public void inject(ReaderTroubleshootingActivity readerTroubleshootingActivity) {

        }

        @Override
        public void inject(PaymentSettingsActivity paymentSettingsActivity) {

        }

        @Override
        public void inject(ListSelectionAdapter listSelectionAdapter) {

        }

        @Override
        public void inject(BluetoothResetInstructionsFragment bluetoothResetInstructionsFragment) {
            injectBluetoothResetInstructionsFragment(bluetoothResetInstructionsFragment);
        }

        @Override
        public void inject(BluetoothSetupInstructionsFragment bluetoothSetupInstructionsFragment) {
            injectBluetoothSetupInstructionsFragment(bluetoothSetupInstructionsFragment);
        }

        @Override
        public void inject(BtConnectionFailureFragment btConnectionFailureFragment) {
            injectBtConnectionFailureFragment(btConnectionFailureFragment);
        }

        @Override
        public void inject(BtResetOptionFragment btResetOptionFragment) {
            injectBtResetOptionFragment(btResetOptionFragment);
        }

        @Override
        public void inject(ReaderNotFoundFragment readerNotFoundFragment) {
            injectReaderNotFoundFragment(readerNotFoundFragment);
        }

        @Override
        public void inject(ReaderSelectionFragment readerSelectionFragment) {
            injectReaderSelectionFragment(readerSelectionFragment);
        }

        @Override
        public void inject(UserDetailsProvider userProvider) {

        }

        @Override
        public void inject(ListSelectionAdapter.ViewHolder holder) {
            injectViewHolder(holder);
        }

        @Override
        public void inject(CheckoutAnimationController checkoutAnimationController) {

        }

        @Override
        public void inject(ClearableAutoCompleteTextView clearableAutoCompleteTextView) {

        }

        @Override
        public void inject(ReceiptPresenter receiptPresenter) {

        }

        /**
         * The accessors from here on forward to readerEntryPoint on every call and keep no copy.
         * Each result passes through G6.b_2.b, as every entry-point value does in this class.
         */
        @Override
        public ConfigProvider configProvider() {
            return G6.b_2.b(readerEntryPoint.configProvider());
        }

        @Override
        public AffiliateHelper affiliateHelper() {
            return G6.b_2.b(readerEntryPoint.affiliateHelper());
        }

        @Override
        public LoginStateProvider loginStateProvider() {
            return G6.b_2.b(readerEntryPoint.loginStateProvider());
        }

        @Override
        public EventBusWrapper eventBusWrapper() {
            return G6.b_2.b(readerEntryPoint.eventBusWrapperProvider());
        }

        @Override
        public ExpiredTokenHandler expiredTokenHandler() {
            return G6.b_2.b(readerEntryPoint.expiredTokenHandler());
        }

        /**
         * The interface name and the entry-point name differ here: accessTokenChecker() reads
         * accessTokenCheck().
         */
        @Override
        public AccessTokenChecker accessTokenChecker() {
            return G6.b_2.b(readerEntryPoint.accessTokenCheck());
        }

        /**
         * This reads readerEntryPoint.receiptPrinterInterface(), the same source as the printer
         * argument passed to ReceiptPresenter.
         */
        @Override
        public ReceiptPrintingHelperApi printerApi() {
            return G6.b_2.b(readerEntryPoint.receiptPrinterInterface());
        }

        @Override
        public OkHttpClient okHttpClient() {
            return G6.b_2.b(readerEntryPoint.okHttpClient());
        }

        @Override
        public EnvironmentHandler getEnvironmentHandler() {
            return G6.b_2.b(readerEntryPoint.environmentHandler());
        }

        @Override
        public AffiliateModel getAffiliateModel() {
            return G6.b_2.b(readerEntryPoint.affiliateModel());
        }

        @Override
        public PermissionUtils permissionUtils() {
            return G6.b_2.b(readerEntryPoint.permissionUtils());
        }

        @Override
        public IdentityModel getIdentityModel() {
            return G6.b_2.b(readerEntryPoint.identityModel());
        }

        @Override
        public IdentityPreferencesManager getIdentityPreferencesManager() {
            return G6.b_2.b(readerEntryPoint.identityPreferencesManager());
        }

        @Override
        public FailureReasonStringMapper failureReasonStringMapper() {
            return G6.b_2.b(readerEntryPoint.failureReasonStringMapper());
        }

        @Override
        public ReaderPreferencesManager getReaderPreferencesManager() {
            return G6.b_2.b(readerEntryPoint.readerPreferencesManager());
        }

        @Override
        public LoginIntentProvider getLoginIntentProvider() {
            return G6.b_2.b(readerEntryPoint.loginIntentProvider());
        }

        /**
         * This reads the same readerEntryPoint.eventBusWrapperProvider() as eventBusWrapper(), so
         * the two accessors agree whenever that method hands out one instance.
         */
        @Override
        public EventBusWrapper getEventBus() {
            return G6.b_2.b(readerEntryPoint.eventBusWrapperProvider());
        }

        @Override
        public ReaderCoreManager getReaderCoreManager() {
            return G6.b_2.b(readerEntryPoint.readerCoreManager());
        }

        @Override
        public TxResultApi txResultApi() {
            return G6.b_2.b(readerEntryPoint.txResultApi());
        }

        /**
         * Unlike the other accessors, this one does not consult readerEntryPoint. Each call
         * returns a new CoroutinesDispatcherProvider.
         */
        @Override
        public CoroutinesDispatcherProvider coroutinesDispatcherProvider() {
            return new CoroutinesDispatcherProvider();
        }

        // Builds the binding selected by id: 0 = ReaderMfaPreferenceStorage, 1 = EndpointResolver.
        public static final class SwitchingProvider<T> implements H6.a_2<T> {
            private final ReaderAppSingletonComponentImpl readerAppSingletonComponentImpl;

            private final int id;

            /**
             * The component reference lets get() reach the component's private builder methods and
             * its readerEntryPoint. The id is stored without checking.
             */
            public SwitchingProvider(ReaderAppSingletonComponentImpl readerAppSingletonComponentImpl,
                              int id) {
                this.readerAppSingletonComponentImpl = readerAppSingletonComponentImpl;
                this.id = id;
            }

            /**
             * Every call to this method builds a new object. The unchecked casts are sound only
             * while each id stays paired with the type argument it was given in initialize: 0 with
             * ReaderMfaPreferenceStorage and 1 with EndpointResolver.
             */
            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                switch (id) {
                    case 0: {
                        // Each call also builds a new PreferenceStorageBuilder from
                        // readerEntryPoint's context.
                        return (T) new ReaderMfaPreferenceStorage(readerAppSingletonComponentImpl.preferenceStorageBuilder());
                    }

                    case 1: {
                        // Each EndpointResolver gets a freshly built MergedCheckoutFeatureFlag.
                        // The environment handler is read from readerEntryPoint at the moment
                        // get() runs, through the component reference, because this class is
                        // static.
                        return (T) new EndpointResolver(readerAppSingletonComponentImpl.mergedCheckoutFeatureFlag(), G6.b_2.b(readerAppSingletonComponentImpl.readerEntryPoint.environmentHandler()));
                    }

                    // The id is checked only here, not in the constructor. A SwitchingProvider
                    // built with id 2 is created without error and then throws AssertionError(2)
                    // the moment get() is called.
                    default: {
                        throw new AssertionError(id);
                    }
                }
            }
        }
    }
}
