/*
 * Injectable wrapper that parses hex color strings into ARGB ints; Color.parseColor throws on
 * unrecognised input.
 */
package com.fenvevo.base.common.util

import android.graphics.Color
import androidx.annotation.ColorInt
import javax.inject.Inject

class ColorProvider @Inject constructor() {

    @ColorInt
    fun parse(colorHex: String): Int = Color.parseColor(colorHex)
}
