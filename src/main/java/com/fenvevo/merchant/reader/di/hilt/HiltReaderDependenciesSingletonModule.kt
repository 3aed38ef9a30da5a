/*
 * Supplies application-wide reader dependencies: interface bindings for affiliate data, print
 * failure messages and USB permission checks, plus factories for the order model, the system USB
 * service, location and the JSON-RPC client. The location manager is chosen while the graph is
 * built. It starts as the platform-backed manager and switches to the fused Google client only
 * when LocationHelper.hasGoogleLocationServicesAPI() and the Play Services availability check both
 * pass. Every binding except the USB-permission one is @Singleton, so that first choice is kept
 * for the life of the process.
 */
package com.fenvevo.merchant.reader.di.hilt

import android.content.Context
import android.hardware.usb.UsbManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.fenvevo.analyticskit.Analytics
import com.fenvevo.base.common.affiliate.AffiliateHelper
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.base.common.location.AndroidLocationManager
import com.fenvevo.base.common.location.GoogleLocationServicesManager
import com.fenvevo.base.common.location.LocationHelper
import com.fenvevo.base.common.location.LocationManager
import com.fenvevo.base.common.location.LocationServicesHealthTracker
import com.fenvevo.merchant.reader.api.ReaderAffiliateHelper
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcHttpReaderClient
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcReaderClient
import com.fenvevo.merchant.reader.models.OrderModel
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLogger
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi
import com.fenvevo.merchant.reader.plugandplay.CheckUsbPermissions
import com.fenvevo.merchant.reader.plugandplay.CheckUsbPermissionsUseCase
import com.fenvevo.merchant.reader.print.PrintFailureReasonMessageMapper
import com.fenvevo.print.contract.helper.FailureReasonStringMapper

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
interface HiltReaderDependenciesSingletonModule {

    @Binds
    @Singleton
    fun bindAffiliateHelper(affiliateHelper: ReaderAffiliateHelper): AffiliateHelper

    @Binds
    @Singleton
    fun bindFailuresReasonStringMapper(failureReasonStringMapper: PrintFailureReasonMessageMapper): FailureReasonStringMapper

    /**
     * This binding is unscoped, unlike the two above, so separate injection points may get
     * separate CheckUsbPermissionsUseCase instances.
     */
    @Binds
    fun bindCheckUsbPermissions(checkUsbPermissions: CheckUsbPermissionsUseCase): CheckUsbPermissions

    companion object {
        @Provides
        @Singleton
        fun provideOrderModel(): OrderModel {
            // Dagger calls OrderModel.Instance() once and hands that same result to every
            // injection point.
            return OrderModel.Instance()
        }

        @Provides
        @Singleton
        fun provideUsbManager(@ApplicationContext context: Context): UsbManager {
            // If the system returns no USB service, the non-null cast throws, which aborts
            // creation of this singleton.
            return context.getSystemService(Context.USB_SERVICE) as UsbManager
        }

        @Provides
        @Singleton
        fun provideLocationManager(
            @ApplicationContext
            context: Context,
            locationServicesHealthTracker: LocationServicesHealthTracker,
            configProvider: ConfigProvider
        ): LocationManager {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

            // This platform-backed default is kept when either check below fails.
            var outLocationManager: LocationManager =
                AndroidLocationManager(locationManager, configProvider)

            // The Play Services check must return exactly ConnectionResult.SUCCESS, so a missing,
            // disabled or outdated install keeps the platform manager.
            if (LocationHelper.hasGoogleLocationServicesAPI()
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            ) {
                // The fused manager still wraps the platform manager and gets the health tracker,
                // while configProvider is used only by the fallback.
                outLocationManager =
                    GoogleLocationServicesManager(
                        LocationServices.getSettingsClient(context),
                        LocationServices.getFusedLocationProviderClient(context),
                        locationManager, locationServicesHealthTracker
                    )
            }

            return outLocationManager
        }

        /**
         * Exposes the HTTP implementation as JsonRpcReaderClient, passing its six dependencies
         * through in constructor order.
         */
        @Singleton
        @Provides
        fun provideJsonRpcHttpReaderClient(
            analytics: Analytics,
            observabilityAdapter: ReaderObservabilityAdapterApi,
            jsonRpcLogger: JsonRpcLogger,
            httpclient: OkHttpClient,
            deviceInformation: DeviceInformation,
            environmentHandler: EnvironmentHandler
        ): JsonRpcReaderClient =
            JsonRpcHttpReaderClient(
                analytics,
                observabilityAdapter,
                jsonRpcLogger,
                httpclient,
                deviceInformation,
                environmentHandler
            )
    }
}
