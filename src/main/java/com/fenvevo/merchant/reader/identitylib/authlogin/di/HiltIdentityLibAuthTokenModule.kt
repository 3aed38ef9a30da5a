/*
 * Hilt module installed in the singleton component. It binds InvalidTokenCallback as the
 * InvalidTokenHandler, so the auth library's invalid-token notifications reach
 * LoginIntentProvider.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin.di

import com.fenvevo.identity.auth.api.InvalidTokenHandler

import com.fenvevo.merchant.reader.identitylib.authlogin.api.implementation.InvalidTokenCallback

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@InstallIn(SingletonComponent::class)
@Module
internal interface HiltIdentityLibAuthTokenModule {

    @Binds
    @Singleton
    fun bindInvalidTokenCallback(
        invalidTokenCallback: InvalidTokenCallback,
    ): InvalidTokenHandler

}
