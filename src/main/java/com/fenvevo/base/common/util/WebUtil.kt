/*
 * Opens web pages in a Custom Tab; the default builder sets no toolbar colour or other options.
 */
package com.fenvevo.base.common.util

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import javax.inject.Inject

class WebUtil @Inject constructor() {
    /** Opens [uri] in a Custom Tab of the user's browser. */
    fun openChromeTab(activity: Activity, uri: Uri) {
        CustomTabsIntent.Builder().build().launchUrl(activity, uri)
    }
}
