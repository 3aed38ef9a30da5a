/*
 * Builds the singleton Retrofit instance on the shared OkHttpClient, with its base URL read from
 * the environment handler's API gateway URL when the graph first needs it.
 */
package com.fenvevo.base.network.di

import com.fenvevo.base.common.environment.EnvironmentHandler

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import okhttp3.OkHttpClient

import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
interface HiltBaseRetrofitModule {

    companion object {

        @Provides
        @Singleton
        fun provideBaseRetrofit(
            okHttpClient: OkHttpClient,
            environmentHandler: EnvironmentHandler,
        ): Retrofit {
            // No converter factory is added, so services built on this instance can only use
            // Retrofit's built-in body types.
            return Retrofit.Builder()
                .baseUrl(environmentHandler.apiGatewayUrl)
                .client(okHttpClient)
                .build()
        }
    }
}
