/*
 * Receives the activity whose onCreate found no valid token.
 */
package com.fenvevo.base.common.token

import android.app.Activity

/**
 * What happens to a screen that needs a session when there is none.
 */
interface ExpiredTokenHandler {
    fun onTokenExpired(activity: Activity)
}
