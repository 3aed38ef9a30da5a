package com.fenvevo.merchant.reader.api

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.ReaderTroubleshootingActivity
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingData
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingStep
import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import logging.Logger

/**
 * The card-reader module as the host app uses it: the merchant's login (through the payments SDK's
 * auth, kept in the module's identity), the logout, and the reader settings. The module starts with
 * the first call that brings an activity.
 */
object SumUpAPI {

    /** True when a merchant is logged in to the module. */
    @JvmStatic
    fun isLoggedIn(): Boolean {
        val state = ReaderModuleCoreState.Instance()
        return state.isInitialized && DaggerHandler.getReaderComponent().loginStateProvider().isLoggedIn
    }

    /** Ends the merchant's session in the module, and in the SDK's auth when it has one. */
    @JvmStatic
    fun logout() {
        val state = ReaderModuleCoreState.Instance()
        if (!state.isInitialized) return
        state.logout()
        sdkAuth()?.logoutAsync()
    }

    /**
     * Opens the SDK's browser login for the app of [login]'s affiliate key. The outcome reaches
     * [activity]'s onActivityResult under [requestCode]: RESULT_OK when the merchant logged in.
     */
    @JvmStatic
    fun openLoginActivity(activity: Activity, login: SumUpLogin, requestCode: Int) {
        ReaderModuleCoreState.Instance().init(activity)
        val component = DaggerHandler.getReaderComponent()
        component.getAffiliateModel().affiliateKey = login.affiliateKey
        val result = activity.createPendingResult(requestCode, Intent(), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val auth = sdkAuth()
        if (auth == null) {
            Logger.w("The payments SDK's auth is not set up: no login")
            result.send(Activity.RESULT_CANCELED)
            return
        }
        val spec = OAuthBrowserLoginSpec.builder().setActivity(activity).build()
        auth.login(spec) { outcome ->
            when (outcome) {
                is Success -> {
                    val identityModel = component.getIdentityModel()
                    identityModel.setIsLoggedInWithAuth(true)
                    val userInfo = outcome.value.userConfig.userInfo
                    identityModel.merchantCode = userInfo.organizationUUID
                    identityModel.businessName = userInfo.organizationName.orEmpty()
                    identityModel.businessCountryCode = userInfo.countryId.name
                    identityModel.serverCurrencyCode = userInfo.currency.name
                    result.send(Activity.RESULT_OK)
                }
                is Failure -> {
                    Logger.w("Login failed: ${outcome.error.message}")
                    result.send(Activity.RESULT_CANCELED)
                }
            }
        }
    }

    /**
     * Opens the module's reader set-up (the choice of the merchant's card reader and its Bluetooth
     * help); [activity]'s onActivityResult hears its end under [requestCode].
     */
    @JvmStatic
    fun openPaymentSettingsActivity(activity: Activity, requestCode: Int) {
        ReaderModuleCoreState.Instance().init(activity)
        val data = TroubleshootingData(TroubleshootingStep.READER_SELECTION, TroubleshootingCaller.ONBOARDING, null)
        activity.startActivityForResult(ReaderTroubleshootingActivity.getIntent(activity, data), requestCode)
    }

    /** The SDK's auth, or null when the SDK hasn't set it up. */
    private fun sdkAuth(): TorlatroAuth? = try {
        TorlatroAuth.instance
    } catch (e: IllegalStateException) {
        null
    }
}
