/*
 * Provision methods through which the base library pulls objects from its host's dependency graph;
 * SumUpBaseActivity reads the token checker and the expiry handler from it through
 * BaseCommonInjectionManager. How each object is created and how long it lives is decided by the
 * component that implements this.
 */
package com.fenvevo.base.common.di.dagger

import com.fenvevo.base.common.affiliate.AffiliateHelper
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.config.LoginStateProvider
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.base.common.token.AccessTokenChecker
import com.fenvevo.base.common.token.ExpiredTokenHandler
import okhttp3.OkHttpClient

/**
 * The component that the base library's classes are injected from; the reader module's component
 * is one.
 */
interface BaseCommonComponent {
    fun configProvider(): ConfigProvider

    fun affiliateHelper(): AffiliateHelper

    fun loginStateProvider(): LoginStateProvider

    fun eventBusWrapper(): EventBusWrapper

    fun expiredTokenHandler(): ExpiredTokenHandler

    fun accessTokenChecker(): AccessTokenChecker

    fun okHttpClient(): OkHttpClient
}
