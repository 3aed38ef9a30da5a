/*
 * Reads the illustration and palette from a TypedArray during construction, then recycles the
 * array; each stored int goes through its enum's lookup function.
 */
package illustration

import android.content.res.TypedArray
import com.altavo.R

data class IllustrationAttributes(private val attrsTypedArray: TypedArray) {

    var illustration: Illustration? = null
        private set

    var color: Palette = Palette.DEFAULT
        private set

    init {
        try {
            // -1 is passed as the default for when the attribute is absent, and
            // Illustration.fromOrdinal decides what it maps to.
            illustration = Illustration.fromOrdinal(attrsTypedArray.getInt(R.styleable.OttoIllustration_illustration, -1))
            // Palette.fromIndex turns any unmatched value into DEFAULT.
            color = Palette.fromIndex(attrsTypedArray.getInt(R.styleable.OttoIllustration_illustration_palette, Palette.DEFAULT.index))
        } finally {
            attrsTypedArray.recycle()
        }
    }

    override fun toString() = "OttoIllustrationAttr(attrsTypedArray=$attrsTypedArray)"
}
