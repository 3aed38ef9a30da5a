/*
 * Subclasses supply the texts, image, layout type and button actions through the abstract getters,
 * and onCreateView reads them once while building the view from notification_modal.
 * setSingleActionModal has to be called before the view is created, since the choice is read only
 * there. Button actions are fetched at click time, so a subclass may return a different action
 * later.
 */
package com.fenvevo.designlib.circuitui.components

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fenvevo.base.common.R
import com.fenvevo.designlib.circuitui.modal.ModalAction
import com.fenvevo.designlib.circuitui.modal.ModalActionStyle
import com.fenvevo.designlib.circuitui.modal.NotificationModalType
import com.fenvevo.designlib.circuitui.views.hide

/**
 * A modal that tells the user something: an image, a title, a description and one or two buttons,
 * each with its action. (Imported in the tree under the shrunk name components.FailedState.)
 */
abstract class NotificationModal : DialogFragment() {

    /**
     * Null keeps both buttons; onCreateView checks only whether a style has been set.
     */
    private var singleActionStyle: ModalActionStyle? = null

    /** Shows the primary button only, in [style]. */
    fun setSingleActionModal(style: ModalActionStyle) {
        singleActionStyle = style
    }

    abstract fun getTitleText(): String

    abstract fun getDescriptionText(): String

    abstract fun getImageDrawable(): Drawable?

    abstract fun getNotificationModalType(): NotificationModalType

    abstract fun getPrimaryButtonText(): String

    abstract fun getSecondaryButtonText(): String

    abstract fun getPrimaryButtonAction(): ModalAction

    abstract fun getSecondaryButtonAction(): ModalAction

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.notification_modal, container, false)
        view.findViewById<LinearLayout>(R.id.notification_modal_content).orientation = when (getNotificationModalType()) {
            // A when used as a value must be exhaustive, so a new NotificationModalType value will
            // not compile until it gets a branch here.
            NotificationModalType.VERTICAL -> LinearLayout.VERTICAL
        }
        val image = view.findViewById<ImageView>(R.id.notification_modal_image)
        // Without a drawable, the image view is hidden rather than left empty.
        getImageDrawable()?.let { image.setImageDrawable(it) } ?: image.hide()
        view.findViewById<TextView>(R.id.notification_modal_title).text = getTitleText()
        view.findViewById<TextView>(R.id.notification_modal_description).text = getDescriptionText()
        view.findViewById<Button>(R.id.notification_modal_primary_button).apply {
            text = getPrimaryButtonText()
            setOnClickListener { getPrimaryButtonAction().onAction() }
        }
        view.findViewById<Button>(R.id.notification_modal_secondary_button).apply {
            if (singleActionStyle != null) {
                // In single-action mode the secondary text and action getters are not called here,
                // so their values do not show.
                hide()
            } else {
                text = getSecondaryButtonText()
                setOnClickListener { getSecondaryButtonAction().onAction() }
            }
        }
        return view
    }
}
