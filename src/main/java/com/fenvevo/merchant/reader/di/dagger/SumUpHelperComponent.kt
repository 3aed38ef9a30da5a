/*
 * Getters for the reader module's core objects, so that code built outside constructor injection
 * can fetch them from a built component.
 */
package com.fenvevo.merchant.reader.di.dagger

import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.identitylib.helpers.LoginIntentProvider
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.AffiliateModel

/**
 * The module's shared state, handed to the module's helpers.
 */
interface SumUpHelperComponent {
    fun getEnvironmentHandler(): EnvironmentHandler

    fun getAffiliateModel(): AffiliateModel

    fun getIdentityModel(): IdentityModel

    fun getIdentityPreferencesManager(): IdentityPreferencesManager

    fun getReaderPreferencesManager(): ReaderPreferencesManager

    fun getLoginIntentProvider(): LoginIntentProvider

    fun getEventBus(): EventBusWrapper

    fun getReaderCoreManager(): ReaderCoreManager
}
