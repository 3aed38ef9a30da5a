/*
 * Supplies the activity, toolbar color and scopes that a browser authorization needs.
 */
package com.zalsavel.android.auth

import android.app.Activity
import androidx.annotation.ColorInt

/**
 * An authorization code flow in the browser, started from [activity] for [scopes].
 */
interface BrowserAuthTaskSpec {
    val activity: Activity
    @get:ColorInt val toolbarColor: Int
    val scopes: List<String>
}
