/*
 * Builds a new ReceiptsService from the current identity state on every injection, since the
 * provider has no scope. The configuration carries the access token, the environment's receipts
 * URL and the merchant code. The auth token provider is attached only when the identity auth-login
 * toggle is on.
 */
package com.fenvevo.merchant.reader.di.hilt

import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.base.common.network.Configuration
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginToggle
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.receipts.core.ReceiptsAPI
import com.fenvevo.receipts.core.ReceiptsService

import com.fenvevo.identity.auth.api.AuthToken

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
interface HiltReaderReceiptModule {

    companion object {
        @Provides
        fun provideReceiptService(
            identityModel: IdentityModel,
            tokenProvider: AuthToken,
            identityAuthLoginToggle: IdentityAuthLoginToggle,
            deviceInformation: DeviceInformation,
            okHttpClient: OkHttpClient,
            environmentHandler: EnvironmentHandler
        ): ReceiptsService {
            val configuration = Configuration(
                identityModel.accessToken.orEmpty(),
                environmentHandler.receiptsUrl,
                identityModel.merchantCode
            )
            // With the toggle off, the builder gets null instead of tokenProvider, leaving only
            // the token captured in configuration.
            val authPolicyProvider = if (identityAuthLoginToggle.isEnabled()) tokenProvider else null
            return ReceiptsAPI.Builder(
                configuration,
                deviceInformation,
                okHttpClient,
                authPolicyProvider
            )
                .build()
        }
    }
}
