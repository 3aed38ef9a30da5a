/*
 * Reads a presentation area's style, paddings and background insets from the TypedArray once in
 * the constructor, then recycles it. Paddings keep an unset value apart from zero; insets do not.
 */
package presentationareaconfig

import android.content.res.TypedArray
import uiresources.R

/**
 * The XML attributes of a presentation area. A padding left out stays null, so the component uses
 * its density-based default for that side.
 */
data class PresentationAreaAttributes(private val attrsTypedArray: TypedArray) {

    var style: PresentationAreaStyle = PresentationAreaStyle.DEFAULT
        private set
    var paddingLeft: Int? = null
        private set
    var paddingTop: Int? = null
        private set
    var paddingRight: Int? = null
        private set
    var paddingBottom: Int? = null
        private set
    /**
     * An absent inset and an explicit 0 both give 0.
     */
    var backgroundInsetLeft: Int = 0
        private set
    var backgroundInsetTop: Int = 0
        private set
    var backgroundInsetRight: Int = 0
        private set
    var backgroundInsetBottom: Int = 0
        private set

    init {
        try {
            with(attrsTypedArray) {
                // Only DEFAULT exists, so 0 or an unset attribute selects it, and any other value
                // throws ArrayIndexOutOfBoundsException.
                style = PresentationAreaStyle.values()[getInt(R.styleable.presentation_area_presentationAreaStyle, 0)]
                paddingLeft = pixelsOrNull(R.styleable.presentation_area_presentationAreaPaddingLeft)
                paddingTop = pixelsOrNull(R.styleable.presentation_area_presentationAreaPaddingTop)
                paddingRight = pixelsOrNull(R.styleable.presentation_area_presentationAreaPaddingRight)
                paddingBottom = pixelsOrNull(R.styleable.presentation_area_presentationAreaPaddingBottom)
                backgroundInsetLeft = getDimensionPixelSize(R.styleable.presentation_area_presentationAreaInsetLeft, 0)
                backgroundInsetTop = getDimensionPixelSize(R.styleable.presentation_area_presentationAreaInsetTop, 0)
                backgroundInsetRight = getDimensionPixelSize(R.styleable.presentation_area_presentationAreaInsetRight, 0)
                backgroundInsetBottom = getDimensionPixelSize(R.styleable.presentation_area_presentationAreaInsetBottom, 0)
            }
        } finally {
            // Runs even when a read throws; the array must not be read after construction.
            attrsTypedArray.recycle()
        }
    }

    /**
     * hasValue separates an unset padding from a zero one: an explicit 0dp gives 0, an absent
     * attribute gives null, and 8dp gives its pixel size at the current density.
     */
    private fun TypedArray.pixelsOrNull(index: Int): Int? =
        if (hasValue(index)) getDimensionPixelSize(index, 0) else null

    /**
     * As a data class it compares, hashes and prints only attrsTypedArray, not the values read
     * from it.
     */
    override fun toString() = "PresentationAreaAttr(attrsTypedArray=$attrsTypedArray)"
}
