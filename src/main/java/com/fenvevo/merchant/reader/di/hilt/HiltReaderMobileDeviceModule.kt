/*
 * Builds the single DeviceInformation for the app from the application context and the string form
 * of the device UUID held by IdentityModel.
 */
package com.fenvevo.merchant.reader.di.hilt

import android.content.Context

import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
interface HiltReaderMobileDeviceModule {

    companion object {
        @Singleton
        @Provides
        fun provideDeviceInformation(
            @ApplicationContext context: Context,
            identityModel: IdentityModel
        ): DeviceInformation {
            // The UUID is read once, when the singleton is first created, so later changes to
            // identityModel.deviceUUID are not reflected here.
            return DeviceInformation.create(context, identityModel.deviceUUID.toString())
        }
    }
}
