/*
 * Exposes objects from the host app's Hilt singleton graph so the reader's own Dagger component
 * can depend on them. DaggerHandler gets an implementation through
 * EntryPointAccessors.fromApplication and passes it to the app-mode component factory, so this
 * interface is used only on the createDaggerForApp path. Hilt generates each accessor against
 * SingletonComponent, so every return type needs a binding in the app's graph or the app fails to
 * compile. Whether a call returns a shared or a new object depends on the app's binding scope, not
 * on anything here.
 */
package com.fenvevo.merchant.reader.di.dagger

import com.fenvevo.identity.auth.api.AuthEnvironment
import com.fenvevo.identity.auth.api.InvalidTokenHandler
import com.fenvevo.identity.auth.api.AuthRequestProvider
import com.fenvevo.identity.auth.api.AuthToken
import com.fenvevo.abtesting.OptimizelyWrapper
import com.fenvevo.abtesting.OptimizelyAnalytics
import com.fenvevo.abtesting.OptimizelyRemoteConfig
import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbManager
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.fenvevo.analyticskit.Analytics
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.analytics.observability.FirebaseWrapper
import com.fenvevo.base.common.affiliate.AffiliateHelper
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.config.LoginStateProvider
import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.base.common.location.LocationManager
import com.fenvevo.base.common.permission.PermissionUtils
import com.fenvevo.base.common.token.AccessTokenChecker
import com.fenvevo.base.common.token.ExpiredTokenHandler
import com.fenvevo.merchant.reader.TipOnCardReaderHelper
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.controllers.CardReaderSetupController
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper
import com.fenvevo.merchant.reader.helpers.CardReaderHelper
import com.fenvevo.merchant.reader.identitylib.helpers.LoginIntentProvider
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.identitylib.observability.IdentityObservabilityLogger
import com.fenvevo.merchant.reader.identitylib.observability.LoginFlowTracker
import com.fenvevo.merchant.reader.identitylib.observability.RegisterSerialNumberTracking
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcReaderClient
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.AffiliateModel
import com.fenvevo.merchant.reader.models.OrderModel
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi
import com.fenvevo.merchant.reader.network.rpcReaderManager
import com.fenvevo.merchant.reader.plugandplay.CheckUsbPermissions
import com.fenvevo.migration.MigrationTrialHelper
import com.fenvevo.print.contract.ReceiptPrintingHelperApi
import com.fenvevo.print.contract.helper.FailureReasonStringMapper
import com.fenvevo.receipts.core.ReceiptsService
import com.fenvevo.txresult.api.TxResultApi
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient

/**
 * This interface is used as an entry point to retrieve the dependencies which have been created
 * by the app's Dagger graph.
 */
@Suppress("TooManyFunctions")
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ReaderEntryPoint {
    /**
     * Adding an accessor here requires the app to bind its return type, and removing one means any
     * reader binding that relied on it needs another provider.
     */
    fun affiliateModel(): AffiliateModel

    fun userDetailProvider(): UserDetailsProvider

    /**
     * The identity stub module binds StubTokenProvider to this same AuthToken type, whereas this
     * accessor takes AuthToken from the app graph.
     */
    fun tokenProvider(): AuthToken

    fun invalidTokenHandler(): InvalidTokenHandler

    fun authRequestProvider(): AuthRequestProvider

    /**
     * This loader comes from the app, while DaggerSDKSingletonModule initialises the process-wide
     * ImageLoader itself if it is not yet inited.
     */
    fun imageLoader(): ImageLoader

    fun permissionUtils(): PermissionUtils

    fun firebaseWrapper(): FirebaseWrapper

    fun rpcReaderManager(): rpcReaderManager

    fun jsonRpcReaderClient(): JsonRpcReaderClient

    fun receiptsService(): ReceiptsService

    fun receiptPrinterInterface(): ReceiptPrintingHelperApi

    fun failureReasonStringMapper(): FailureReasonStringMapper

    fun gson(): Gson

    /**
     * This is the Context the app graph binds, fetched separately from the applicationContext that
     * DaggerHandler passes to the component factory.
     */
    fun context(): Context

    fun sharedPreferences(): SharedPreferences

    fun okHttpClient(): OkHttpClient

    fun usbManager(): UsbManager

    /**
     * DaggerSDKAnalyticsStubModule binds stub classes to Analytics and RemoteConfig, whereas these
     * two accessors take them from the app.
     */
    fun analytics(): Analytics

    fun remoteConfig(): RemoteConfig

    fun orderModel(): OrderModel

    fun cardReaderHelper(): CardReaderHelper

    /**
     * DaggerSDKIdentityStubModule binds StubIdentityObservabilityLogger to this type without a
     * scope.
     */
    fun identityObservabilityLogger(): IdentityObservabilityLogger

    fun loginStateProvider(): LoginStateProvider

    fun configProvider(): ConfigProvider

    fun identityModel(): IdentityModel

    /**
     * The three Optimizely accessors are fetched independently, so whether they return one object
     * depends on the app's bindings. In the stub module, OptimizelyAnalytics and
     * OptimizelyRemoteConfig both resolve through the OptimizelyWrapper binding.
     */
    fun optimizely(): OptimizelyWrapper

    fun optimizelyAnalytics(): OptimizelyAnalytics

    fun optimizelyRemoteConfig(): OptimizelyRemoteConfig

    fun loginIntentProvider(): LoginIntentProvider

    fun eventBusWrapperProvider(): EventBusWrapper

    fun loginMigrationTrialHelper(): MigrationTrialHelper

    /**
     * The analytics stub module binds StubLoginFlowTracker to this type.
     */
    fun loginFlowTracker(): LoginFlowTracker

    fun identityPreferencesManager(): IdentityPreferencesManager

    fun deviceInformation(): DeviceInformation

    fun locationManager(): LocationManager

    fun accessTokenCheck(): AccessTokenChecker

    fun readerPreferencesManager(): ReaderPreferencesManager

    fun cardReaderSetupController(): CardReaderSetupController

    /**
     * DaggerHandler also hands the finished reader component to TxResultDaggerHandler, while this
     * accessor supplies TxResultApi from the app.
     */
    fun txResultApi(): TxResultApi

    fun environmentHandler(): EnvironmentHandler

    fun affiliateHelper(): AffiliateHelper

    fun readerConfigurationModel(): ReaderConfigurationModel

    fun bluetoothStateChangeHelper(): BluetoothStateChangeHelper

    fun authEnvironment(): AuthEnvironment

    fun expiredTokenHandler(): ExpiredTokenHandler

    fun checkUsbPermissions(): CheckUsbPermissions

    /**
     * The analytics stub module binds ReaderObservabilityAdapterStub to this interface.
     */
    fun readerObservabilityAdapter(): ReaderObservabilityAdapterApi

    fun tipOnCardReaderHelper(): TipOnCardReaderHelper

    fun readerCoreManager(): ReaderCoreManager

    /**
     * Declaring the method is enough because Hilt implements it; the app only has to bind
     * RegisterSerialNumberTracking.
     */
    fun registerSerialNumberTracking(): RegisterSerialNumberTracking
}
