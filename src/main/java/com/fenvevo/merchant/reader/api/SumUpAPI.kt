/*
 * Entry points that the host app calls, all going through the single module state and its
 * dependency graph. openLoginActivity and openPaymentSettingsActivity call init on the module
 * state first, because the component they use exists only after that. isLoggedIn and logout check
 * isInitialized instead, and before init they return false or do nothing. login is run by the
 * login activity: it drives the SDK's browser login and, on success, copies the merchant's account
 * data into the identity model.
 */
package com.fenvevo.merchant.reader.api

import android.app.Activity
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
        // The && stops at isInitialized, so the component's login state is only asked for once
        // init has built it.
        return state.isInitialized && DaggerHandler.getReaderComponent().loginStateProvider().isLoggedIn
    }

    /** Ends the merchant's session in the module, and in the SDK's auth when it has one. */
    @JvmStatic
    fun logout() {
        val state = ReaderModuleCoreState.Instance()
        // Before init there is no session to end, and the module's logout services are still null.
        if (!state.isInitialized) return
        state.logout()
        // When the SDK's auth is not set up, sdkAuth gives null and only the module's session
        // ends.
        sdkAuth()?.logoutAsync()
    }

    /**
     * Opens the module's login ([ModuleLoginActivity]) for the app of [login]'s affiliate key. Its
     * outcome reaches [activity]'s onActivityResult under [requestCode]: RESULT_OK when the merchant
     * logged in, its data holding that result code ("smp-result-code") and the outcome's message
     * ("smp-message").
     */
    @JvmStatic
    fun openLoginActivity(activity: Activity, login: SumUpLogin, requestCode: Int) {
        ReaderModuleCoreState.Instance().init(activity)
        // The key is stored on the affiliate model before the login activity starts, so it is in
        // place by the time the login runs.
        DaggerHandler.getReaderComponent().getAffiliateModel().affiliateKey = login.affiliateKey
        activity.startActivityForResult(Intent(activity, ModuleLoginActivity::class.java), requestCode)
    }

    /**
     * Logs the merchant in through the SDK's browser login from [activity], then tells [result] the
     * result code (RESULT_OK when logged in) and the outcome's message.
     */
    internal fun login(activity: Activity, result: (Int, String?) -> Unit) {
        // Assumes init has run, which openLoginActivity does before starting the activity that
        // calls this.
        val component = DaggerHandler.getReaderComponent()
        val auth = sdkAuth()
        // Without the SDK's auth, no login is attempted and the caller gets RESULT_CANCELED with a
        // message.
        if (auth == null) {
            Logger.w("The payments SDK's auth is not set up: no login")
            result(Activity.RESULT_CANCELED, "The payments SDK is not initialised")
            return
        }
        val spec = OAuthBrowserLoginSpec.builder().setActivity(activity).build()
        // The callback runs when the browser login ends, with Success holding the user config or
        // Failure holding an error.
        auth.login(spec) { outcome ->
            when (outcome) {
                is Success -> {
                    val identityModel = component.getIdentityModel()
                    identityModel.setIsLoggedInWithAuth(true)
                    val userInfo = outcome.value.userConfig.userInfo
                    identityModel.merchantCode = userInfo.organizationUUID
                    // A missing organisation name is stored as an empty string.
                    identityModel.businessName = userInfo.organizationName.orEmpty()
                    identityModel.businessCountryCode = userInfo.countryId.name
                    identityModel.serverCurrencyCode = userInfo.currency.name
                    // The message carries the organisation UUID, which ModuleLoginActivity puts
                    // under "smp-message".
                    result(Activity.RESULT_OK, "Logged in: ${userInfo.organizationUUID}")
                }
                is Failure -> {
                    Logger.w("Login failed: ${outcome.error.message}")
                    // The error's message goes back with RESULT_CANCELED, and no identity field is
                    // changed.
                    result(Activity.RESULT_CANCELED, outcome.error.message)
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
        // Starts at the reader selection step, with ONBOARDING as the caller and null as the third
        // value.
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
