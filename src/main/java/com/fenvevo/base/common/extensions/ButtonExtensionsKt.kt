/*
 * Hides or shows a button's label by setting its horizontal text scale.
 */
package com.fenvevo.base.common.extensions

import android.widget.Button

private const val TEXT_SCALE_HIDE = 0f
private const val TEXT_SCALE_VISIBLE = 1f

fun Button.hideText() {
    // A scale of 0 squeezes every glyph to zero width, but the text itself stays set.
    textScaleX = TEXT_SCALE_HIDE
}

fun Button.showText() {
    textScaleX = TEXT_SCALE_VISIBLE
}
