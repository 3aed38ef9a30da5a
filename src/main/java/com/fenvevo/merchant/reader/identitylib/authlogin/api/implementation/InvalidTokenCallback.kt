/*
 * Routes the auth library's invalid-token signal into the app. Each onInvalidToken call asks
 * LoginIntentProvider to start its invalid-auth-token flow, and the class is bound as the
 * singleton InvalidTokenHandler.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin.api.implementation

import com.fenvevo.identity.auth.api.InvalidTokenHandler

import com.fenvevo.merchant.reader.identitylib.helpers.LoginIntentProvider

import javax.inject.Inject

internal class InvalidTokenCallback @Inject constructor(
    private val loginIntentProvider: LoginIntentProvider,
) : InvalidTokenHandler {

    override fun onInvalidToken() {
        loginIntentProvider.startForInvalidAuthToken()
    }
}
