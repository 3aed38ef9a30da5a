/*
 * Opens authorization pages, either directly in a browser or through the OAuth activity that waits
 * for the redirect.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.net.Uri
import androidx.annotation.ColorInt
import com.zalsavel.android.core.data.result.Result

/**
 * Opens the login pages of the backend in a browser.
 */
interface AuthWebLauncher {

    /**
     * Receives the authorize endpoint URL before a login, as the auth service's prepare passes it.
     */
    fun prepare(vararg uris: Uri)

    /**
     * Success(true) for a custom tab, Success(false) for a plain browser.
     */
    fun launchInBrowser(activity: Activity, uri: Uri, @ColorInt toolbarColor: Int): Result<Boolean, Throwable>

    /**
     * Starts [OAuthActivity], which opens [uri] and receives the redirect of task [taskId].
     */
    fun launchContainerActivity(activity: Activity, uri: Uri, taskId: String, @ColorInt toolbarColor: Int)
}
