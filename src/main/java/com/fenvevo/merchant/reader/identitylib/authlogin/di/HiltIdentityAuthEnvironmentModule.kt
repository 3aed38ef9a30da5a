/*
 * Hilt module installed in the singleton component. It makes AppAuthEnvironmentContract the
 * implementation injected wherever AuthEnvironment is requested.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin.di

import com.fenvevo.identity.auth.api.AuthEnvironment

import com.fenvevo.merchant.reader.identitylib.authlogin.api.implementation.AppAuthEnvironmentContract

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@InstallIn(SingletonComponent::class)
@Module
internal interface HiltIdentityAuthEnvironmentModule {

    @Binds
    @Singleton
    fun bindIdentityAuthEnvironment(
        appAuthEnvironment: AppAuthEnvironmentContract,
    ): AuthEnvironment

}
