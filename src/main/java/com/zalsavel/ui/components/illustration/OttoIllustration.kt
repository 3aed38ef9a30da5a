/*
 * Shows one design-system illustration as the view's image, on its palette's colour as the
 * background. The XML attributes are read once, in the constructor. The same drawing can be set
 * later through set or setIllustration.
 */
package com.zalsavel.ui.components.illustration

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import illustration.Illustration
import illustration.IllustrationAttributes
import illustration.Palette
import uiresources.R

/**
 * Shows one of the design system's [Illustration]s on the backdrop colour of a [Palette], set in
 * XML (illustration, illustration_palette) or in code.
 */
class OttoIllustration @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // The picture and colour are applied only when the XML names an illustration; otherwise
        // the view stays empty until code calls set.
        val attributes = IllustrationAttributes(context.obtainStyledAttributes(attrs, R.styleable.OttoIllustration))
        attributes.illustration?.let { set(it, attributes.color) }
    }

    fun set(illustration: Illustration, palette: Palette) {
        setImageResource(illustration.id)
        setBackgroundColor(ContextCompat.getColor(context, palette.colorRes))
    }

    /**
     * Same as set, under another name.
     */
    fun setIllustration(illustration: Illustration, palette: Palette) = set(illustration, palette)
}
