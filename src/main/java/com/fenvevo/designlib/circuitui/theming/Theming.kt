/*
 * Context shortcuts that read dimensions and colours from resources.
 */
package com.fenvevo.designlib.circuitui.theming

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

/** In pixels. */
fun Context.dimension(@DimenRes dimenRes: Int): Float = resources.getDimension(dimenRes)

/**
 * Returns a packed ARGB colour int, not the resource id it was given.
 */
@ColorInt
fun Context.color(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)
