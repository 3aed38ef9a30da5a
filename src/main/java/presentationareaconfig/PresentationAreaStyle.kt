/*
 * Presentation area backgrounds as colour resource ids; DEFAULT is ordinal 0 and the only value.
 */
package presentationareaconfig

import uiresources.R

/**
 * The background of a presentation area, a colour resource. Attribute values are ordinals.
 */
enum class PresentationAreaStyle(val color: Int) {
    DEFAULT(R.color.okc_background_subtle),
}
