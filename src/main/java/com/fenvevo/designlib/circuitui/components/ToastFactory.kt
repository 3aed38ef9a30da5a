/*
 * Builds a platform toast whose custom view is a padded text view coloured by the message's type,
 * and returns it without showing it. The caller decides when to show it.
 */
package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.fenvevo.base.common.R
import com.fenvevo.designlib.circuitui.theming.color
import com.fenvevo.designlib.circuitui.toast.ToastType

object ToastFactory {

    /**
     * A long toast of the message on the background colour of its type. A dismissible one closes
     * when tapped.
     */
    fun makeToast(context: Context, toastMessage: ToastMessage): Toast {
        // The toast is created before its view so that the click listener below can capture it and
        // cancel it.
        val toast = Toast(context)
        val padding = context.resources.getDimensionPixelSize(R.dimen.toast_padding)
        val view = TextView(context).apply {
            text = toastMessage.message
            setTextColor(context.color(R.color.toast_text))
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(
                context.color(
                    when (toastMessage.type) {
                        ToastType.Notify -> R.color.toast_notify_background
                        ToastType.Confirm -> R.color.toast_confirm_background
                    },
                ),
            )
            // A toast that is not dismissible gets no click listener, so taps do nothing and it
            // stays up for its full long duration.
            if (toastMessage.isDismissible) {
                setOnClickListener { toast.cancel() }
            }
        }
        // The custom view can only be set through the deprecated view property, hence the
        // suppression.
        @Suppress("DEPRECATION")
        toast.view = view
        toast.duration = Toast.LENGTH_LONG
        return toast
    }
}
