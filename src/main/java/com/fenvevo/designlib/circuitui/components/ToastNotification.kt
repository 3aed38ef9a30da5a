/*
 * Builds a vertical, centred stack of title, message and dismiss button in code, with no layout
 * file. The title stays gone until setTitle gives it text. The dismiss button hides the whole
 * notification and then calls the listener, if one is set.
 */
package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvevo.base.common.R
import com.fenvevo.designlib.circuitui.views.hide
import com.fenvevo.designlib.circuitui.views.show

/**
 * A notification shown inside a screen: an optional title, a message, and a button that closes it.
 */
class ToastNotification @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)

    private val messageView = TextView(context)

    private val dismissButton = Button(context).apply { setText(R.string.toast_notification_dismiss) }

    /**
     * Null until setOnDismissClickedListener is called, but a tap before then still hides the
     * notification.
     */
    private var onDismissClicked: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // The title is gone rather than invisible, so a notification without a title leaves no
        // empty space above the message.
        titleView.hide()
        addView(titleView)
        addView(messageView)
        addView(dismissButton)
        dismissButton.setOnClickListener {
            // The notification is hidden before the listener runs, so it goes away whether or not
            // a listener is set.
            hide()
            onDismissClicked?.invoke()
        }
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
        titleView.show()
    }

    fun setMessage(message: CharSequence) {
        messageView.text = message
    }

    /**
     * A later call replaces the earlier listener, because only one is kept.
     */
    fun setOnDismissClickedListener(listener: () -> Unit) {
        onDismissClicked = listener
    }
}
