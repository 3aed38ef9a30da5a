/*
 * Guards showing a dialog from a fragment.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.app.Dialog
import androidx.fragment.app.Fragment

/**
 * Shows the dialog over [fragment]'s screen, unless it shows already or the fragment has left its
 * activity.
 */
fun Dialog.show(fragment: Fragment) {
    // A detached fragment has no activity, so nothing is shown.
    val activity = fragment.activity ?: return
    // The plain show() is Dialog's own member, so this does not call the extension again.
    if (fragment.isAdded && !activity.isFinishing && !isShowing) show()
}
