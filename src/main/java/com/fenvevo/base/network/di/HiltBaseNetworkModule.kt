/*
 * Provides the single OkHttpClient for the singleton component by passing the SSL bypass helper,
 * the Otel factory and the config provider to SSLOkHttpClientFactory. Hilt builds it once and
 * hands that client to every consumer, such as the Retrofit module.
 */
package com.fenvevo.base.network.di

import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactory
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.network.SSLOkHttpClientFactory
import com.fenvevo.base.network.helper.BypassSSLHelper

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
interface HiltBaseNetworkModule {

    /**
     * The interface declares nothing itself, and its providers sit in the companion so Hilt can
     * call them statically.
     */
    companion object {

        @Provides
        @Singleton
        fun provideOkHttpClient(
            bypassSSLHelper: BypassSSLHelper,
            otelOkhttpFactory: OtelOkhttpFactory,
            configProvider: ConfigProvider,
        ): OkHttpClient {
            return SSLOkHttpClientFactory.get(
                bypassSSLHelper,
                otelOkhttpFactory,
                configProvider,
            )
        }
    }
}
