/*
 * An image view that runs a loading spinner chosen by the theme each time it is attached to a
 * window. In high-contrast themes it builds a circular progress drawable styled from theme
 * attributes over a faint background. Otherwise it plays a repeating animated vector. The started
 * animation is kept in a field so that detaching can stop it.
 */
package com.torlatro.sdk.feature.cardreader.ui.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainDimension

class ContrastSpinnerView : AppCompatImageView {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : super(context, attrs, defStyleAttr) {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private var progressIcon: CircularProgressDrawable? = null

    private var spinnerAnimation: Animatable? = null

    private fun contrastSpinner(): CircularProgressDrawable {
        return CircularProgressDrawable(context).apply {
            // If a theme attribute is missing, the stroke width falls back to 0 and the colour to
            // 0.
            strokeWidth = context.theme.obtainDimension(R.attr.contrast_image_stroke_width, 0f)
            setColorSchemeColors(context.theme.obtainColor(R.attr.contrast_color_on_primary, 0))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (context.theme.isHighContrast()) {
            progressIcon = contrastSpinner().also {
                it.start()
                setImageDrawable(it)
            }
            setBackgroundDrawable(
                ContextCompat.getDrawable(context, R.drawable.bg_contrast_spinner)?.apply {
                    // Drawable alpha runs from 0 to 255, so 51 makes the background 20% opaque.
                    alpha = 51
                },
            )
        } else {
            spinnerAnimation = RepeatableAnimatedVectorDrawable(this, R.drawable.payment_onreader_spinner).also {
                setBackgroundDrawable(null)
                it.start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Both fields are stopped because the view does not record which branch ran. A field that
        // was never assigned stays null and is skipped.
        progressIcon?.stop()
        spinnerAnimation?.stop()
    }
}
