/*
 * Loads a drawable resource and tints it with the color resolved from a theme attribute of the
 * given context.
 */
package com.fenvevo.base.common.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

fun getColoredDrawable(
    context: Context,
    @DrawableRes drawableResId: Int,
    @AttrRes colorAttributeResId: Int
): Drawable {
    // The !! makes a drawable that cannot be loaded throw instead of returning null. The tint is
    // set on the wrapped drawable, which is what the function returns.
    return AppCompatResources.getDrawable(context, drawableResId)!!.let {
        DrawableCompat.wrap(it).apply {
            DrawableCompat.setTint(
                this,
                ThemeUtils.getColorFromThemeAttribute(
                    colorAttributeResId,
                    context
                )
            )
        }
    }
}
