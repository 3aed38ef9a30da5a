/*
 * Turns the shared SelectControl into a radio button with a round background and an animated radio
 * drawable. It also keeps a click from unchecking the button.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import uiresources.R

/**
 * Radio button view.
 * */
open class RadiobuttonComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SelectControl(context, attrs, defStyleAttr), Checkable {
    private val indicatorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.okd_vector_drawable_radiobutton_animation)

    init {
        selectControlBackground.background = ContextCompat.getDrawable(context, R.drawable.okd_shape_control_background_round)
        selectControlIndicator.setImageDrawable(indicatorDrawable)
    }

    override fun performClick(): Boolean {
        // A click on a checked button is reported as handled without calling super. Only the group
        // or code can clear the button, not another tap on it.
        return if(!isChecked) {
            super.performClick()
        } else true
    }
}
