/*
 * Turns the shared SelectControl into a switch whose indicator shows one of six drawables, chosen
 * by checked and enabled state. updateIndicator picks animated drawables when toggled with
 * animation and static ones otherwise. Whenever the view is disabled it uses the non-animated
 * disabled drawables. A touch listener on the indicator performs the click when the finger lifts,
 * and setSwitchEnabled redraws after changing the enabled state.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import uiresources.R

/**
 * Switch view.
 * */
open class SwitchComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SelectControl(context, attrs, defStyleAttr), Checkable {
    private val animatedOnDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.okd_vector_drawable_switch_checking_animation)
    private val animatedOffDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.okd_vector_drawable_switch_unchecking_animation)
    private val staticOffDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.okd_vector_drawable_switch_unchecked_state)
    private val staticOnDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.okd_vector_drawable_switch_checked_state)

    /**
     * Plain vector drawables, not animated, used for every disabled state.
     */
    private val disabledOffDrawable: VectorDrawableCompat? =  VectorDrawableCompat.create(
            context.resources,
            R.drawable.okd_vector_switch_unchecked_state_disabled,
            null)

    private val disabledOnDrawable: VectorDrawableCompat? = VectorDrawableCompat.create(
            context.resources,
            R.drawable.okd_vector_switch_checked_state_disabled,
            null)

    init {
        // The background takes the okd_px_72 by okd_px_24 size, and the indicator wraps its
        // drawable inside it.
        selectControlBackground.layoutParams.width = resources.getDimension(R.dimen.okd_px_72).toInt()
        selectControlBackground.layoutParams.height = resources.getDimension(R.dimen.okd_px_24).toInt()

        selectControlIndicator.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        selectControlIndicator.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        selectControlBackground.background = ContextCompat.getDrawable(context, R.drawable.okd_shape_control_background_switch)
        // Shows the static drawable for the initial state without animation.
        refreshIndicator()
        setOnTouchToggleListener(selectControlIndicator)
    }

    private fun refreshIndicator() {
        updateIndicator(staticOffDrawable, staticOnDrawable)
    }

    private fun updateIndicator(animationOff: AnimatedVectorDrawableCompat?, animationOn: AnimatedVectorDrawableCompat?) {
        if (!isChecked) {
            if(!isEnabled) {
                selectControlIndicator.setImageDrawable(disabledOffDrawable)
            } else {
                selectControlIndicator.setImageDrawable(animationOff)
            }
        } else {
            if(!isEnabled) {
                selectControlIndicator.setImageDrawable(disabledOnDrawable)
            } else {
                selectControlIndicator.setImageDrawable(animationOn)
            }
        }

        // The cast and start run only when enabled. At that point the image is one of the animated
        // drawables, so the disabled vectors never reach this cast.
        if(isEnabled) {
            (selectControlIndicator.drawable as AnimatedVectorDrawableCompat?)?.start()
        }
    }

    private fun handleTouchToggle(indicator: CheckableImageView, view: View, event: MotionEvent): Boolean {
        // Keeps parents such as scrolling containers from taking over a gesture that starts on the
        // indicator.
        indicator.parent.requestDisallowInterceptTouchEvent(true)

        if(event.action == MotionEvent.ACTION_UP && isEnabled && isClickable) {
            // Consumes the lift. Other events go to this view's inherited onTouchEvent rather than
            // to the indicator's.
            performClick()
            return true
        }

        return super.onTouchEvent(event)
    }

    private fun setOnTouchToggleListener(indicator: CheckableImageView) {
        indicator.setOnTouchListener { view, ev ->
            handleTouchToggle(indicator, view, ev)
        }
    }

    /**
     * final stops subclasses from changing which drawable pair each mode uses.
     */
    final override fun toggleIndicatorVisibility(withAnim: Boolean) {
        if(withAnim) {
            updateIndicator(animatedOffDrawable, animatedOnDrawable)
        } else {
            updateIndicator(staticOffDrawable, staticOnDrawable)
        }
    }

    /**
     * Enable/disable switch
     * */
    fun setSwitchEnabled(on: Boolean) {
        isEnabled = on
        // Redraws without animation so the drawable for the new enabled state appears at once.
        toggleIndicatorVisibility(false)
    }

}
