package presentationareaconfig

import androidx.annotation.ColorRes
import uiresources.R

/**
 * The background of a presentation area. Attribute values are ordinals.
 */
enum class PresentationAreaStyle(@ColorRes val color: Int) {
    DEFAULT(R.color.okc_background_subtle),
}
