/*
 * Handles an expired token for the base library by ending the session and then closing the screen.
 */
package com.fenvevo.merchant.reader.identitylib.helpers

import android.app.Activity
import com.fenvevo.base.common.token.ExpiredTokenHandler
import javax.inject.Inject

/**
 * A screen opened without a valid session closes, and the session ends.
 */
class ExpiredTokenCallback @Inject constructor(
    private val loginIntentProvider: LoginIntentProvider,
) : ExpiredTokenHandler {
    override fun onTokenExpired(activity: Activity) {
        // The session is cleared first, so it is already gone when the activity finishes.
        loginIntentProvider.startForInvalidAuthToken()
        activity.finish()
    }
}
