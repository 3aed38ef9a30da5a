/*
 * Resolves a theme attribute to a colour int.
 */
package com.fenvevo.base.common.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

object ThemeUtils {
    @ColorInt
    fun getColorFromThemeAttribute(@AttrRes attribute: Int, context: Context): Int =
        TypedValue().also { context.theme.resolveAttribute(attribute, it, true) }.data
}
