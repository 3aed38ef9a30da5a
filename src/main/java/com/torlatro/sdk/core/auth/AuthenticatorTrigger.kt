/*
 * Declares the entry points that start, raise or end the merchant's login. Results come back as
 * kotlin.Result through an optional callback.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import androidx.annotation.ColorInt
import com.torlatro.sdk.commons.network.Scope

/**
 * Logs the merchant in, raises the login to a scope, or logs out. Each result is true on success.
 */
interface AuthenticatorTrigger {
    fun login(refreshToken: String, onResult: ((Result<Boolean>) -> Unit)? = null)

    /**
     * [toolbarColor] is a color int, as its annotation requires, or null.
     */
    fun login(activity: Activity, @ColorInt toolbarColor: Int? = null, onResult: ((Result<Boolean>) -> Unit)? = null)

    fun login(activity: Activity, @ColorInt toolbarColor: Int?, enforcedUserAccount: String?, onResult: ((Result<Boolean>) -> Unit)?)

    fun elevate(activity: Activity, scope: Scope, onResult: ((Result<Boolean>) -> Unit)? = null)

    fun logout(invalidate: Boolean, onResult: ((Result<Boolean>) -> Unit)? = null)
}
