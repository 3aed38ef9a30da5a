/*
 * Ends the stored session through IdentityModel.
 */
package com.fenvevo.merchant.reader.identitylib.helpers

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import javax.inject.Inject

/**
 * Sends the merchant back to the login: the session ends, so the host's next call finds the
 * module logged out and opens the login.
 */
class LoginIntentProvider @Inject constructor(
    private val identityModel: IdentityModel,
) {
    fun startForInvalidAuthToken() {
        // Both halves of IdentityModel.isLoggedIn are cleared, the token first and then the auth
        // flag, so isLoggedIn reads false afterwards.
        identityModel.clearAccessToken()
        identityModel.setIsLoggedInWithAuth(false)
    }
}
