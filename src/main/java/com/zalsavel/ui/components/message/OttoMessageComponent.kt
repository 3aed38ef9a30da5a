/*
 * Inflates a horizontal message row and keeps references to its title, description and leading
 * icon. The constructor fills them from XML attributes. Each text view is shown only when it has
 * text, and the icon only for a non-zero resource id. Callers can then change the texts through
 * the public views and the icon through setLeadingMessageIconDrawable.
 */
package com.zalsavel.ui.components.message

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import uiresources.R
import views.setVisible

/**
 * An information message: a title and a description, with an optional leading icon.
 */
class OttoMessageComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    val messageTitleView: TextView
    val messageDescriptionView: TextView
    private val leadingIconView: ImageView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Inflates with this view as parent, so the layout's children are added directly into this
        // LinearLayout before findViewById runs.
        inflate(context, R.layout.otto_message_component, this)
        messageTitleView = findViewById(R.id.message_title)
        messageDescriptionView = findViewById(R.id.message_description)
        leadingIconView = findViewById(R.id.message_leading_icon)
        // Reading happens inside try so the TypedArray is recycled even if a read throws.
        context.obtainStyledAttributes(attrs, R.styleable.OttoMessageComponent).apply {
            try {
                showText(messageTitleView, getString(R.styleable.OttoMessageComponent_messageTitle))
                showText(messageDescriptionView, getString(R.styleable.OttoMessageComponent_messageDescription))
                // An absent attribute yields 0, which clears and hides the icon.
                setLeadingMessageIconDrawable(getResourceId(R.styleable.OttoMessageComponent_messageLeadingIcon, 0))
            } finally {
                recycle()
            }
        }
    }

    /** Shows the icon; 0 removes it. */
    fun setLeadingMessageIconDrawable(@DrawableRes drawableResId: Int) {
        leadingIconView.setImageResource(drawableResId)
        leadingIconView.setVisible(drawableResId != 0)
    }

    private fun showText(view: TextView, text: CharSequence?) {
        view.text = text
        // Both null and "" pass false to setVisible, so a message may show only its title.
        view.setVisible(!text.isNullOrEmpty())
    }
}
