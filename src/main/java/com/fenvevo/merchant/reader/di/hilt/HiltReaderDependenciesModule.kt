/*
 * Tells Hilt which concrete class to inject whenever code in the application-wide singleton
 * component asks for token checking, expired-token handling, login state, the Solo printer
 * controller, USB plug-and-play or USB power cycling. Each @Binds method is abstract: Dagger reads
 * only its parameter and return types, so each implementation class must itself be injectable.
 */
package com.fenvevo.merchant.reader.di.hilt

import com.fenvevo.base.common.config.LoginStateProvider
import com.fenvevo.base.common.token.AccessTokenChecker
import com.fenvevo.base.common.token.ExpiredTokenHandler
import com.fenvevo.merchant.reader.controllers.SoloPrinterController
import com.fenvevo.merchant.reader.controllers.SoloPrinterControllerApi
import com.fenvevo.merchant.reader.identitylib.helpers.AccessTokenHelper
import com.fenvevo.merchant.reader.identitylib.helpers.ExpiredTokenCallback
import com.fenvevo.merchant.reader.identitylib.helpers.UserLoginStateProvider
import com.fenvevo.merchant.reader.plugandplay.UsbPlugAndPlay
import com.fenvevo.merchant.reader.plugandplay.UsbPlugAndPlayController
import com.fenvevo.merchant.reader.plugandplay.UsbPowerCycleManager

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import com.fenvevo.reader.core.power.UsbPowerCycleHandler

/**
 * None of these bindings carries a scope annotation. Each injection therefore gets a new
 * implementation instance, unless that class declares its own scope.
 */
@Module
@InstallIn(SingletonComponent::class)
interface HiltReaderDependenciesModule {

    @Binds
    fun bindAccessTokenChecker(accessTokenChecker: AccessTokenHelper): AccessTokenChecker

    @Binds
    fun bindSoloPrinterController(soloPrinterController: SoloPrinterController): SoloPrinterControllerApi

    @Binds
    fun bindUsbPlugAndPlayController(usbPlugAndPlayController: UsbPlugAndPlayController): UsbPlugAndPlay

    @Binds
    fun bindExpiredTokenHandler(expiredTokenHandler: ExpiredTokenCallback): ExpiredTokenHandler

    @Binds
    fun bindLoginStateProvider(loginStateProvider: UserLoginStateProvider): LoginStateProvider

    @Binds
    fun bindUsbPowerCycleManager(usbPowerCycleApi: UsbPowerCycleManager): UsbPowerCycleHandler
}
