/*
 * Theme extension helpers that each resolve one attribute. Each builds a one-element
 * styled-attributes array, reads index 0 with a fallback, and recycles the TypedArray before
 * returning the value it read.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.res.Resources
import androidx.annotation.AnyRes
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.Dimension

@ColorInt
internal fun Resources.Theme.obtainColor(@AttrRes attrRes: Int, @ColorInt defValue: Int): Int {
    val res = obtainStyledAttributes(intArrayOf(attrRes))
    // Returns defValue when the theme does not define the attribute.
    val result = res.getColor(0, defValue)
    res.recycle()
    return result
}

internal fun Resources.Theme.obtainDimension(@AttrRes attrRes: Int, @Dimension defValue: Float): Float {
    val res = obtainStyledAttributes(intArrayOf(attrRes))
    val result = res.getDimension(0, defValue)
    res.recycle()
    return result
}

internal fun Resources.Theme.obtainBoolean(@AttrRes attrRes: Int, defValue: Boolean): Boolean {
    val res = obtainStyledAttributes(intArrayOf(attrRes))
    val result = res.getBoolean(0, defValue)
    res.recycle()
    return result
}

@AnyRes
internal fun Resources.Theme.obtainResourceId(@AttrRes attrRes: Int): Int? {
    val res = obtainStyledAttributes(intArrayOf(attrRes))
    // -1 acts as the not-found default and is turned into null, so callers get null when the
    // attribute is absent or does not hold a resource reference.
    val result = res.getResourceId(0, -1)
    res.recycle()
    if (result == -1) {
        return null
    }
    return result
}
