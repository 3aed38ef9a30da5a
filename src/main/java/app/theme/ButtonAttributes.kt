/*
 * Reads the button size and variant from a TypedArray once, during construction, then recycles the
 * array, so the caller must not use it afterwards.
 */
package app.theme

import android.content.res.TypedArray
import com.altavo.R

data class ButtonAttributes(private val attrsTypedArray: TypedArray) {

    var shape = ButtonSize.DEFAULT
        private set

    var variant = ButtonVariant.PRIMARY
        private set

    init {
        try {
            // Each stored int is used as an enum ordinal; a value outside the enum throws, but the
            // finally block still recycles the array.
            shape = ButtonSize.values()[attrsTypedArray.getInt(R.styleable.OttoButton_button_size, ButtonSize.DEFAULT.ordinal)]
            variant = ButtonVariant.values()[attrsTypedArray.getInt(R.styleable.OttoButton_button_variant, ButtonVariant.PRIMARY.ordinal)]
        } finally {
            attrsTypedArray.recycle()
        }
    }

    override fun toString() = "OttoButtonAttr(attrsTypedArray=$attrsTypedArray)"
}
