/*
 * Implements ReaderAppSingletonComponent for the reader module by building its dependencies from a
 * ReaderEntryPoint and wiring them into troubleshooting fragments, a receiver, a web-view fragment
 * and ReaderModuleCoreState. Callers get an instance through factory().create(context,
 * entryPoint), which rejects null arguments. The component keeps the entry point and, as its only
 * cached state, a SingleCheck provider for ReaderMfaPreferenceStorage. Values reach their targets
 * through MembersInjector setters, mostly via one private inject helper per target type; each
 * value is either read from the entry point through checkNotNullFromComponent or built by small
 * private methods, several of which chain into one another. Public accessors at the end expose
 * entry-point values to other code in the same checked way.
 */
package com.fenvevo.merchant.reader.di.dagger;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;
import javax.inject.Provider;

import com.fenvevo.base.CoroutinesDispatcherProvider;
import com.fenvevo.base.common.affiliate.AffiliateHelper;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.config.LoginStateProvider;
import com.fenvevo.base.common.config.UserDetailsProvider;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.base.common.eventbus.EventBusWrapper;
import com.fenvevo.base.common.featureflag.FeatureUtils;
import com.fenvevo.base.common.network.UriWrapper;
import com.fenvevo.base.common.permission.PermissionUtils;
import com.fenvevo.base.common.storage.PreferenceStorageBuilder;
import com.fenvevo.base.common.token.AccessTokenChecker;
import com.fenvevo.base.common.token.ExpiredTokenHandler;
import com.fenvevo.base.common.util.LocaleUtils;
import com.fenvevo.base.common.util.WebUtil;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.ReaderModuleCoreState_MembersInjector;
import com.fenvevo.merchant.reader.receiver.ShareReceiptReceiver;
import com.fenvevo.merchant.reader.receiver.ShareReceiptReceiver_MembersInjector;
import com.fenvevo.merchant.reader.webview.ReaderWebViewFragment;
import com.fenvevo.merchant.reader.webview.ReaderWebViewFragment_MembersInjector;
import com.fenvevo.merchant.reader.api.ReaderAffiliateHelper;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.controllers.UsbDiscoveryController;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier;
import com.fenvevo.merchant.reader.helpers.TransactionStatusScreenFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginToggle;
import com.fenvevo.merchant.reader.identitylib.authlogin.RegisterSsoFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.helpers.LoginIntentProvider;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.identitylib.models.RegisterRemoteConfig;
import com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin.AppAuthRequestConfigProvider;
import com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin.ReaderMfaPreferenceStorage;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.AffiliateModel;
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothResetInstructionsFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothResetInstructionsFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothSetupInstructionsFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothSetupInstructionsFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderSelectionFragment;
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderSelectionFragment_MembersInjector;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothResetInstructionsUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothSetupInstructionsUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtConnectionFailureUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtResetOptionUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderNotFoundUiModelUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderSelectionIconUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetTroubleshootedReaderArrayByCountryUseCase;
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase;
import com.fenvevo.merchant.reader.usecase.GetMobileDeviceTypeUseCase;
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase;
import com.fenvevo.merchant.reader.usecase.ToggleBluetoothUseCase;
import com.fenvevo.merchant.reader.util.LogoutReaderUtils;
import com.fenvevo.merchant.reader.util.ReaderOSUtils;
import com.fenvevo.print.contract.ReceiptPrintingHelperApi;
import com.fenvevo.print.contract.helper.FailureReasonStringMapper;
import com.fenvevo.txresult.api.TxResultApi;

import okhttp3.OkHttpClient;

/**
 * The only reachable members are the static factory() method and the nested classes, because the
 * private constructor below means no instance of this outer class is ever made.
 */
public final class DaggerReaderAppSingletonComponent {
    private DaggerReaderAppSingletonComponent() {
    }

    /**
     * Returns a new Factory on each call. The Factory has no fields, so every one behaves the same
     * and none needs to be kept.
     */
    public static ReaderAppSingletonComponent.Factory factory() {
        return new Factory();
    }

    /**
     * Its private constructor makes factory() the only way to obtain one from outside this file.
     */
    public static final class Factory implements ReaderAppSingletonComponent.Factory {
        private Factory() {
        }

        /**
         * Each call builds a separate component. Two create calls therefore produce two
         * independent ReaderMfaPreferenceStorage caches. Across components nothing is shared
         * except what the entry point itself returns.
         */
        @Override
        public ReaderAppSingletonComponent create(Context context, ReaderEntryPoint readerEntryPoint) {
            // Both arguments pass through Preconditions.checkNotNull here, at creation time,
            // before any dependency is requested.
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(readerEntryPoint);
            // The argument order flips here: the implementation's constructor takes the entry
            // point first and the context second.
            return new ReaderAppSingletonComponentImpl(readerEntryPoint, context);
        }
    }

    /**
     * This component keeps only readerEntryPoint and one provider field. Every other dependency
     * is either fetched from readerEntryPoint on each request or built new by the private methods
     * below. Objects built here are therefore shared between injection targets only when
     * readerEntryPoint itself hands out the same instance.
     */
    public static final class ReaderAppSingletonComponentImpl implements ReaderAppSingletonComponent {
        /**
         * The single outside source of dependencies. Each checkNotNullFromComponent call in this
         * class wraps a value read from it. A null from any entry-point method therefore surfaces
         * as a NullPointerException when that dependency is requested, not when the component is
         * created.
         */
        private final ReaderEntryPoint readerEntryPoint;

        /**
         * Self reference handed to SwitchingProvider. Field initializers run before the
         * constructor body, so this is already set when initialize reads it.
         */
        private final ReaderAppSingletonComponentImpl readerAppSingletonComponentImpl = this;

        /**
         * It cannot be final because it is assigned inside initialize rather than directly in the
         * constructor. It holds SwitchingProvider id 0 wrapped in SingleCheck, so
         * ReaderMfaPreferenceStorage is built on the first get() and that same instance is
         * returned afterwards within this component.
         */
        private Provider<ReaderMfaPreferenceStorage> readerMfaPreferenceStorageProvider;

        private ReaderAppSingletonComponentImpl(ReaderEntryPoint readerEntryPoint, Context context) {


            // readerEntryPoint is assigned before initialize. The SwitchingProvider created there
            // reads readerEntryPoint through this instance, and every builder method below also
            // depends on it.
            this.readerEntryPoint = readerEntryPoint;
            initialize(readerEntryPoint, context);

        }

        /**
         * This reads readerMfaPreferenceStorageProvider, which is set in initialize.
         * LocaleUtils and UriWrapper are new on each call.
         */
        private AppAuthRequestConfigProvider appAuthRequestConfigProvider() {
            // readerEntryPoint.context() is called twice, once for the provider and once for the
            // LocaleUtils. The two are the same object only if the entry point returns the same
            // instance each time.
            return new AppAuthRequestConfigProvider(Preconditions.checkNotNullFromComponent(readerEntryPoint.context()), Preconditions.checkNotNullFromComponent(readerEntryPoint.deviceInformation()), Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()), new LocaleUtils(Preconditions.checkNotNullFromComponent(readerEntryPoint.context())), readerMfaPreferenceStorageProvider.get(), new UriWrapper());
        }

        /**
         * A new BluetoothHelper is made per call. In injectBtResetOptionFragment, the fragment's
         * own BluetoothHelper and the one inside its ToggleBluetoothUseCase are therefore two
         * distinct objects built from the same entry-point values.
         */
        private BluetoothHelper bluetoothHelper() {
            return new BluetoothHelper(Preconditions.checkNotNullFromComponent(readerEntryPoint.context()), Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()));
        }

        /**
         * Each call also builds its own PreferenceStorageBuilder, so SoloUsbIdentifier and
         * TransactionStatusScreenFeatureFlag each get a separate FeatureUtils chain.
         */
        private FeatureUtils featureUtils() {
            return new FeatureUtils(preferenceStorageBuilder());
        }

        /**
         * Reads identityModel on every call. Three fragment helpers use it (reset instructions,
         * setup instructions, connection failure), and each fragment gets its own use-case
         * instance.
         */
        private GetBaseSupportUrlByCountryUseCase getBaseSupportUrlByCountryUseCase() {
            return new GetBaseSupportUrlByCountryUseCase(Preconditions.checkNotNullFromComponent(readerEntryPoint.identityModel()));
        }

        /**
         * Only injectBtConnectionFailureFragment asks for this use case.
         */
        private GetMobileDeviceTypeUseCase getMobileDeviceTypeUseCase() {
            return new GetMobileDeviceTypeUseCase(Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()));
        }

        /**
         * Five fragment helpers take this use case, each through its own call, so no two fragments
         * share one.
         */
        private GetReaderMarketingNameUseCase getReaderMarketingNameUseCase() {
            return new GetReaderMarketingNameUseCase(Preconditions.checkNotNullFromComponent(readerEntryPoint.identityModel()));
        }

        /**
         * Requested only by injectReaderSelectionFragment.
         */
        private GetTroubleshootedReaderArrayByCountryUseCase getTroubleshootedReaderArrayByCountryUseCase() {
            return new GetTroubleshootedReaderArrayByCountryUseCase(Preconditions.checkNotNullFromComponent(readerEntryPoint.identityModel()));
        }

        /**
         * Each call rebuilds RegisterSsoFeatureFlag and the RegisterRemoteConfig under it.
         * Each LogoutReaderUtils receives its own toggle.
         */
        private IdentityAuthLoginToggle identityAuthLoginToggle() {
            // Java evaluates constructor arguments left to right. configProvider,
            // identityPreferencesManager and affiliateModel are therefore read before
            // registerSsoFeatureFlag() runs. A null among them throws before any
            // RegisterRemoteConfig is built.
            return new IdentityAuthLoginToggle(Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()), Preconditions.checkNotNullFromComponent(readerEntryPoint.identityPreferencesManager()), Preconditions.checkNotNullFromComponent(readerEntryPoint.affiliateModel()), registerSsoFeatureFlag());
        }

        /**
         * SingleCheck stores the first result without taking a lock. If two threads make the first
         * get() at once, ReaderMfaPreferenceStorage may be constructed more than once. Once a
         * value is stored, later calls return it.
         */
        @SuppressWarnings("unchecked")
        private void initialize(final ReaderEntryPoint readerEntryPoint, final Context context) {
            // Only this binding is kept in a field. Every other method in this class either builds
            // a new object per call or asks readerEntryPoint again. The field stays null until
            // this method runs, and appAuthRequestConfigProvider() dereferences it, which is why
            // the constructor calls initialize before returning. The id passed here must match a
            // case in SwitchingProvider.get().
            this.readerMfaPreferenceStorageProvider = SingleCheck.provider(new SwitchingProvider<ReaderMfaPreferenceStorage>(readerAppSingletonComponentImpl, 0));
        }

        /**
         * Five setters run in this fixed order, and each value is built or fetched just before its
         * own setter. If configProvider() is null, the NullPointerException comes after webUtil is
         * already injected, leaving the fragment partly filled.
         */
        private BluetoothResetInstructionsFragment injectBluetoothResetInstructionsFragment(BluetoothResetInstructionsFragment instance) {
            BluetoothResetInstructionsFragment_MembersInjector.injectWebUtil(instance, webUtil());
            BluetoothResetInstructionsFragment_MembersInjector.injectAppConfigProvider(instance, Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()));
            BluetoothResetInstructionsFragment_MembersInjector.injectGetBluetoothResetInstructionsUiModelUseCase(instance, new GetBluetoothResetInstructionsUiModelUseCase());
            BluetoothResetInstructionsFragment_MembersInjector.injectGetBaseSupportUrlByCountryUseCase(instance, getBaseSupportUrlByCountryUseCase());
            BluetoothResetInstructionsFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            return instance;
        }

        /**
         * Same shape as the reset-instructions helper, but without the marketing-name use case, so
         * this one makes four setter calls.
         */
        private BluetoothSetupInstructionsFragment injectBluetoothSetupInstructionsFragment(BluetoothSetupInstructionsFragment instance) {
            BluetoothSetupInstructionsFragment_MembersInjector.injectWebUtil(instance, webUtil());
            BluetoothSetupInstructionsFragment_MembersInjector.injectAppConfigProvider(instance, Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()));
            BluetoothSetupInstructionsFragment_MembersInjector.injectGetBluetoothSetupInstructionsUiModelUseCase(instance, new GetBluetoothSetupInstructionsUiModelUseCase());
            BluetoothSetupInstructionsFragment_MembersInjector.injectGetBaseSupportUrlByCountryUseCase(instance, getBaseSupportUrlByCountryUseCase());
            return instance;
        }

        /**
         * The only helper that injects GetMobileDeviceTypeUseCase. Here configProvider goes
         * through injectConfigProvider, whereas the two instruction fragments use
         * injectAppConfigProvider.
         */
        private BtConnectionFailureFragment injectBtConnectionFailureFragment(BtConnectionFailureFragment instance) {
            BtConnectionFailureFragment_MembersInjector.injectWebUtil(instance, webUtil());
            BtConnectionFailureFragment_MembersInjector.injectConfigProvider(instance, Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()));
            BtConnectionFailureFragment_MembersInjector.injectGetBtConnectionFailureUiModelUseCase(instance, new GetBtConnectionFailureUiModelUseCase());
            BtConnectionFailureFragment_MembersInjector.injectGetBaseSupportUrlByCountryUseCase(instance, getBaseSupportUrlByCountryUseCase());
            BtConnectionFailureFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            BtConnectionFailureFragment_MembersInjector.injectGetMobileDeviceTypeUseCase(instance, getMobileDeviceTypeUseCase());
            return instance;
        }

        /**
         * bluetoothStateChangeHelper is the only direct entry-point read in this helper, and it is
         * fetched last. A null there throws after the four locally built objects are already set
         * on the fragment.
         */
        private BtResetOptionFragment injectBtResetOptionFragment(BtResetOptionFragment instance) {
            BtResetOptionFragment_MembersInjector.injectGetBtResetOptionUiModelUseCase(instance, new GetBtResetOptionUiModelUseCase());
            BtResetOptionFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            BtResetOptionFragment_MembersInjector.injectToggleBluetoothUseCase(instance, toggleBluetoothUseCase());
            BtResetOptionFragment_MembersInjector.injectBluetoothHelper(instance, bluetoothHelper());
            BtResetOptionFragment_MembersInjector.injectBluetoothStateChangeHelper(instance, Preconditions.checkNotNullFromComponent(readerEntryPoint.bluetoothStateChangeHelper()));
            return instance;
        }

        /**
         * readerCoreManager is fetched twice: once directly below, and once more inside
         * logoutReaderUtils(). The two references match only if the entry point returns the same
         * instance. The setter named injectMLogoutReaderUtilsProvider receives a built
         * LogoutReaderUtils.
         */
        private ReaderModuleCoreState injectReaderModuleCoreState(ReaderModuleCoreState instance) {
            ReaderModuleCoreState_MembersInjector.injectMConfigProvider(instance, Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()));
            ReaderModuleCoreState_MembersInjector.injectMReaderCoreManager(instance, Preconditions.checkNotNullFromComponent(readerEntryPoint.readerCoreManager()));
            ReaderModuleCoreState_MembersInjector.injectMLogoutReaderUtilsProvider(instance, logoutReaderUtils());
            ReaderModuleCoreState_MembersInjector.injectMEnvironmentHandler(instance, Preconditions.checkNotNullFromComponent(readerEntryPoint.environmentHandler()));
            return instance;
        }

        /**
         * Two setters: one new use case and one built from identityModel.
         */
        private ReaderNotFoundFragment injectReaderNotFoundFragment(ReaderNotFoundFragment instance) {
            ReaderNotFoundFragment_MembersInjector.injectGetReaderNotFoundUiModelUseCase(instance, new GetReaderNotFoundUiModelUseCase());
            ReaderNotFoundFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            return instance;
        }

        /**
         * Both use cases built from the entry point read identityModel separately, one read each.
         */
        private ReaderSelectionFragment injectReaderSelectionFragment(ReaderSelectionFragment instance) {
            ReaderSelectionFragment_MembersInjector.injectGetReaderSelectionIconUseCase(instance, new GetReaderSelectionIconUseCase());
            ReaderSelectionFragment_MembersInjector.injectGetReaderMarketingNameUseCase(instance, getReaderMarketingNameUseCase());
            ReaderSelectionFragment_MembersInjector.injectGetTroubleshootedReaderArrayByCountryUseCase(instance, getTroubleshootedReaderArrayByCountryUseCase());
            return instance;
        }

        /**
         * The deepest chain in this class. Evaluated left to right, one call makes 14 entry-point
         * reads: identityModel; then the toggle's configProvider, identityPreferencesManager and
         * affiliateModel; then RegisterRemoteConfig's context, configProvider, remoteConfig and
         * gson; then readerPreferencesManager, identityPreferencesManager, authRequestProvider,
         * affiliateModel, rpcReaderManager and readerCoreManager.
         */
        private LogoutReaderUtils logoutReaderUtils() {
            return new LogoutReaderUtils(Preconditions.checkNotNullFromComponent(readerEntryPoint.identityModel()), identityAuthLoginToggle(), Preconditions.checkNotNullFromComponent(readerEntryPoint.readerPreferencesManager()), Preconditions.checkNotNullFromComponent(readerEntryPoint.identityPreferencesManager()), Preconditions.checkNotNullFromComponent(readerEntryPoint.authRequestProvider()), Preconditions.checkNotNullFromComponent(readerEntryPoint.affiliateModel()), Preconditions.checkNotNullFromComponent(readerEntryPoint.rpcReaderManager()), Preconditions.checkNotNullFromComponent(readerEntryPoint.readerCoreManager()));
        }

        /**
         * Building block for FeatureUtils and, through SwitchingProvider, for
         * ReaderMfaPreferenceStorage. Each caller gets a fresh builder over a fresh context read.
         */
        private PreferenceStorageBuilder preferenceStorageBuilder() {
            return new PreferenceStorageBuilder(Preconditions.checkNotNullFromComponent(readerEntryPoint.context()));
        }

        /**
         * Builds its own helper from configProvider and affiliateModel. It is separate from
         * affiliateHelper() below, which returns the entry point's object instead.
         */
        private ReaderAffiliateHelper readerAffiliateHelper() {
            return new ReaderAffiliateHelper(Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()), Preconditions.checkNotNullFromComponent(readerEntryPoint.affiliateModel()));
        }

        /**
         * Wraps readerConfigurationModel, and usbDiscoveryController takes it as one argument.
         */
        private ReaderOSUtils readerOSUtils() {
            return new ReaderOSUtils(Preconditions.checkNotNullFromComponent(readerEntryPoint.readerConfigurationModel()));
        }

        /**
         * Leaf of the login-toggle chain. It reads context, configProvider, remoteConfig and gson,
         * in that order.
         */
        private RegisterRemoteConfig registerRemoteConfig() {
            return new RegisterRemoteConfig(Preconditions.checkNotNullFromComponent(readerEntryPoint.context()), Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()), Preconditions.checkNotNullFromComponent(readerEntryPoint.remoteConfig()), Preconditions.checkNotNullFromComponent(readerEntryPoint.gson()));
        }

        /**
         * Each flag owns a fresh RegisterRemoteConfig, so nothing under it is reused between
         * calls.
         */
        private RegisterSsoFeatureFlag registerSsoFeatureFlag() {
            return new RegisterSsoFeatureFlag(registerRemoteConfig());
        }

        /**
         * Each call builds a new FeatureUtils over a new PreferenceStorageBuilder.
         */
        private SoloUsbIdentifier soloUsbIdentifier() {
            // context is read here and again inside preferenceStorageBuilder(), so one call reads
            // it twice.
            return new SoloUsbIdentifier(Preconditions.checkNotNullFromComponent(readerEntryPoint.context()), Preconditions.checkNotNullFromComponent(readerEntryPoint.usbManager()), featureUtils());
        }

        /**
         * Wraps a BluetoothHelper that is built just for this use case.
         */
        private ToggleBluetoothUseCase toggleBluetoothUseCase() {
            return new ToggleBluetoothUseCase(bluetoothHelper());
        }

        /**
         * Arguments evaluate left to right. remoteConfig is read first, then featureUtils builds
         * its PreferenceStorageBuilder, then gson, userDetailProvider and configProvider follow.
         */
        private TransactionStatusScreenFeatureFlag transactionStatusScreenFeatureFlag() {
            return new TransactionStatusScreenFeatureFlag(Preconditions.checkNotNullFromComponent(readerEntryPoint.remoteConfig()), featureUtils(), Preconditions.checkNotNullFromComponent(readerEntryPoint.gson()), Preconditions.checkNotNullFromComponent(readerEntryPoint.userDetailProvider()), Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider()));
        }

        /**
         * Combines four direct entry-point values with a new ReaderOSUtils, a new
         * SoloUsbIdentifier (carrying its own FeatureUtils chain) and a new
         * CoroutinesDispatcherProvider.
         */
        private UsbDiscoveryController usbDiscoveryController() {
            return new UsbDiscoveryController(Preconditions.checkNotNullFromComponent(readerEntryPoint.context()), Preconditions.checkNotNullFromComponent(readerEntryPoint.usbManager()), Preconditions.checkNotNullFromComponent(readerEntryPoint.eventBusWrapperProvider()), readerOSUtils(), soloUsbIdentifier(), Preconditions.checkNotNullFromComponent(readerEntryPoint.checkUsbPermissions()), new CoroutinesDispatcherProvider());
        }

        /**
         * No arguments. Each of the three fragments that take a WebUtil receives its own instance.
         */
        private WebUtil webUtil() {
            return new WebUtil();
        }

        /**
         * The helper returns the instance, but inject is void, so that return value is dropped.
         */
        @Override
        public void inject(ReaderModuleCoreState readerModuleCoreState) {
            injectReaderModuleCoreState(readerModuleCoreState);
        }

        @Override
        public void inject(SoloUsbIdentifier soloUsbIdentifier) {

        }

        @Override
        public void inject(ReaderTroubleshootingActivity readerTroubleshootingActivity) {

        }

        /**
         * This and the next five overloads each delegate to their inject helper. Java picks the
         * overload from the argument's static type, so passing a fragment typed as a supertype
         * would not reach these.
         */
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

        /**
         * The one value comes straight from the entry point, with no helper method, so the whole
         * injection is this single setter.
         */
        @Override
        public void inject(ShareReceiptReceiver shareReceiptReceiver) {
            ShareReceiptReceiver_MembersInjector.injectAnalytics(shareReceiptReceiver, Preconditions.checkNotNullFromComponent(readerEntryPoint.analytics()));
        }

        /**
         * Like the receiver above, this needs only one entry-point value and sets it directly.
         */
        @Override
        public void inject(ReaderWebViewFragment readerWebViewFragment) {
            ReaderWebViewFragment_MembersInjector.injectObservabilityAdapter(readerWebViewFragment, Preconditions.checkNotNullFromComponent(readerEntryPoint.readerObservabilityAdapter()));
        }

        /**
         * The accessors from here on forward to readerEntryPoint on every call and keep no copy.
         * Each result passes through Preconditions.checkNotNullFromComponent, as every
         * entry-point value does in this class.
         */
        @Override
        public ConfigProvider configProvider() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.configProvider());
        }

        /**
         * Returns the entry point's AffiliateHelper, not the ReaderAffiliateHelper that
         * readerAffiliateHelper() constructs.
         */
        @Override
        public AffiliateHelper affiliateHelper() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.affiliateHelper());
        }

        @Override
        public LoginStateProvider loginStateProvider() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.loginStateProvider());
        }

        /**
         * This and getEventBus() below both read eventBusWrapperProvider(). They hand out the same
         * object only if the entry point does.
         */
        @Override
        public EventBusWrapper eventBusWrapper() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.eventBusWrapperProvider());
        }

        @Override
        public ExpiredTokenHandler expiredTokenHandler() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.expiredTokenHandler());
        }

        /**
         * The entry-point method behind this is accessTokenCheck(), not accessTokenChecker().
         */
        @Override
        public AccessTokenChecker accessTokenChecker() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.accessTokenCheck());
        }

        /**
         * This reads readerEntryPoint.receiptPrinterInterface().
         */
        @Override
        public ReceiptPrintingHelperApi printerApi() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.receiptPrinterInterface());
        }

        /**
         * The client comes from the entry point unchanged, so its configuration is decided there.
         */
        @Override
        public OkHttpClient okHttpClient() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.okHttpClient());
        }

        /**
         * The same environmentHandler() source also feeds ReaderModuleCoreState during injection.
         */
        @Override
        public EnvironmentHandler getEnvironmentHandler() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.environmentHandler());
        }

        @Override
        public AffiliateModel getAffiliateModel() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.affiliateModel());
        }

        @Override
        public PermissionUtils permissionUtils() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.permissionUtils());
        }

        @Override
        public IdentityModel getIdentityModel() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.identityModel());
        }

        @Override
        public IdentityPreferencesManager getIdentityPreferencesManager() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.identityPreferencesManager());
        }

        @Override
        public FailureReasonStringMapper failureReasonStringMapper() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.failureReasonStringMapper());
        }

        @Override
        public ReaderPreferencesManager getReaderPreferencesManager() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.readerPreferencesManager());
        }

        @Override
        public LoginIntentProvider getLoginIntentProvider() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.loginIntentProvider());
        }

        /**
         * Same source as eventBusWrapper() above.
         */
        @Override
        public EventBusWrapper getEventBus() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.eventBusWrapperProvider());
        }

        @Override
        public ReaderCoreManager getReaderCoreManager() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.readerCoreManager());
        }

        @Override
        public TxResultApi txResultApi() {
            return Preconditions.checkNotNullFromComponent(readerEntryPoint.txResultApi());
        }

        /**
         * Unlike the accessors above, this builds a new CoroutinesDispatcherProvider on each call
         * and never asks the entry point, so callers never share one through this method.
         */
        @Override
        public CoroutinesDispatcherProvider coroutinesDispatcherProvider() {
            return new CoroutinesDispatcherProvider();
        }

        // Builds the binding selected by id: 0 = ReaderMfaPreferenceStorage.
        public static final class SwitchingProvider<T> implements Provider<T> {
            /**
             * Back-reference used to reach the component's private builder methods when get()
             * runs.
             */
            private final ReaderAppSingletonComponentImpl readerAppSingletonComponentImpl;

            /**
             * Selects the binding in get(). initialize passes 0 as its only id.
             */
            private final int id;

            public SwitchingProvider(ReaderAppSingletonComponentImpl readerAppSingletonComponentImpl,
                              int id) {
                this.readerAppSingletonComponentImpl = readerAppSingletonComponentImpl;
                this.id = id;
            }

            /**
             * Every call to this method builds a new object. The unchecked casts are sound only
             * while each id stays paired with the type argument it was given in initialize: 0 with
             * ReaderMfaPreferenceStorage.
             */
            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                switch (id) {
                    case 0: {
                        // preferenceStorageBuilder() runs at call time and reads
                        // readerEntryPoint.context() then, so a null context fails on the first
                        // get(), not when the component is created.
                        return (T) new ReaderMfaPreferenceStorage(readerAppSingletonComponentImpl.preferenceStorageBuilder());
                    }

                    // The id is checked only here, not in the constructor. A SwitchingProvider
                    // built with id 1 is created without error and then throws AssertionError(1)
                    // the moment get() is called.
                    default: {
                        throw new AssertionError(id);
                    }
                }
            }
        }
    }
}
