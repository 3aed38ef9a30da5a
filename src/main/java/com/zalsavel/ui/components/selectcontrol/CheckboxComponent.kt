/*
 * Turns the shared SelectControl into a checkbox by giving its background view a square shape and
 * its indicator an animated checkbox drawable.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import uiresources.R

/**
 * Checkbox view.
 * */
open class CheckboxComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SelectControl(context, attrs, defStyleAttr), Checkable {
    /**
     * create can return null, and a null drawable leaves the indicator without an image.
     */
    private val indicatorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.okd_vector_drawable_checkbox_animation)

    init {
        selectControlBackground.background = ContextCompat.getDrawable(context, R.drawable.okd_shape_control_background_square)
        selectControlIndicator.setImageDrawable(indicatorDrawable)
    }

}
