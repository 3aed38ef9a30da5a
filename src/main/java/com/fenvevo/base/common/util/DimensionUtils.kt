/*
 * Converts dp or sp values into pixels using the context's display metrics.
 */
package com.fenvevo.base.common.util

import android.content.Context
import android.util.TypedValue

fun Float.dpToPx(context: Context): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        context.resources.displayMetrics
    )
}

/**
 * Treats the receiver as dp and returns pixels truncated by toInt, so at density 1.5, 3 dp gives 4
 * px (4.5 truncated).
 */
fun Int.toDp(context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        context.resources.displayMetrics
    ).toInt()
}

/**
 * Treats the receiver as sp, scaled by density and font scale, and returns truncated pixels.
 */
fun Int.toSp(context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this.toFloat(),
        context.resources.displayMetrics
    ).toInt()
}
