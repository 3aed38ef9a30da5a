/*
 * Draws a vertical, centered container whose background is a rounded rectangle filled with the
 * style's color and inset from the view's edges, with padding that keeps content inside that
 * inset. Construction reads the styled attributes, copies padding and inset values, then assigns
 * the style. The style setter calls setInsets, which rebuilds the background and then resolves
 * padding from density-based defaults unless stored values exist. Padding on each side is always
 * inset plus content padding.
 */
package com.zalsavel.ui.components.presentationarea

import presentationareaconfig.PresentationAreaAttributes
import presentationareaconfig.PresentationAreaStyle
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import uiresources.R

class OttoPresentationAreaComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Content padding per side, where null means use the density-based default. applyPadding
     * overwrites these with the values it applies, so later resolutions reuse them instead of
     * recomputing defaults.
     */
    private var overrideLeft: Int? = 0
    private var overrideTop: Int? = 0
    private var overrideRight: Int? = 0
    private var overrideBottom: Int? = 0

    /**
     * Background inset per side in pixels, added to content padding in applyPadding.
     */
    private var insetLeft: Int = 0
    private var insetTop: Int = 0
    private var insetRight: Int = 0
    private var insetBottom: Int = 0

    private lateinit var componentAttributes: PresentationAreaAttributes

    var presentationAreaStyle = PresentationAreaStyle.DEFAULT
        set(value) {
            field = value
            // Rebuilds the background and padding with the current insets so the new color shows
            // at once. loadAttributes sets the insets before assigning the style, so the setter
            // already sees them.
            setInsets(insetLeft, insetTop, insetRight, insetBottom)
        }

    init {
        readAttributes(attrs)
        loadAttributes()
    }

    private fun resolveOverridePadding() {
        var paddingAll = resources.getDimensionPixelSize(R.dimen.okd_px_16)
        var paddingVertical: Int
        // Low, medium and high density use okd_px_16 on every side, with a large-screen vertical
        // value when the flag is set. Any other density uses the horizontal dimension with
        // okd_px_24 vertically, or the large-screen vertical value.
        when(resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH -> {
                paddingVertical = if(isLargeScreen()) {
                    resources.getDimensionPixelSize(R.dimen.okd_presentation_area_padding_vertical_large_screen_low_density)
                } else {
                    paddingAll
                }
            }
            else -> {
                paddingAll = resources.getDimensionPixelSize(R.dimen.okd_presentation_area_padding_horizontal)
                paddingVertical = resources.getDimensionPixelSize(R.dimen.okd_px_24)
                if(isLargeScreen()) {
                    paddingVertical = resources.getDimensionPixelSize(R.dimen.okd_presentation_area_padding_vertical_large_screen)
                }
            }
        }

        // Each side falls back to its computed default only when its stored value is null.
        applyPadding(
            overrideLeft ?: paddingAll,
            overrideTop ?: paddingVertical,
            overrideRight ?: paddingAll,
            overrideBottom ?: paddingVertical
        )
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val obtainedAttributes = context.obtainStyledAttributes(attrs, R.styleable.presentation_area)
        componentAttributes = PresentationAreaAttributes(obtainedAttributes)
    }

    private fun loadAttributes() {
        componentAttributes.run {
            overrideLeft = paddingLeft
            overrideTop = paddingTop
            overrideRight = paddingRight
            overrideBottom = paddingBottom
            insetLeft = backgroundInsetLeft
            insetTop = backgroundInsetTop
            insetRight = backgroundInsetRight
            insetBottom = backgroundInsetBottom
            presentationAreaStyle = style
        }
        configureLayout()
    }

    private fun isLargeScreen(): Boolean {
        return resources.getBoolean(R.bool.okc_large_screen)
    }

    private fun applyBackground(left: Int, top: Int, right: Int, bottom: Int) {
        val radius = resources.getDimensionPixelSize(R.dimen.okd_px_12).toFloat()

        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Eight values give an x and y radius for each of the four corners, so all corners
            // round equally.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            setColor(ResourcesCompat.getColor(resources, presentationAreaStyle.color, context.theme))
        }

        background = InsetDrawable(gradientDrawable, left, top, right, bottom)
    }

    private fun configureLayout() {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    fun applyPadding(left: Int, top: Int, right: Int, bottom: Int) {
        overrideLeft = left
        overrideTop = top
        overrideRight = right
        overrideBottom = bottom
        // Example: a left inset of 8 and a left padding of 16 give a view padding of 24.
        setPadding(insetLeft + left, insetTop + top, insetRight + right, insetBottom + bottom)
    }

    fun setInsets(left: Int, top: Int, right: Int, bottom: Int) {
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom
        applyBackground(left, top, right, bottom)
        // Padding is resolved after the new insets are stored, because applyPadding adds them.
        resolveOverridePadding()
    }
}
