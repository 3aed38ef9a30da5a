/*
 * Maps each header bar navigation style to its attribute code and to its navigation icon drawable.
 */
package com.fenvevo.designlib.circuitui.styles

import androidx.annotation.DrawableRes
import com.fenvevo.base.common.R

/**
 * The navigation a header bar offers: back, close, or back to the home screen. [code] is the value
 * of the header bar's headerBarStyle attribute.
 */
enum class HeaderBarStyle(private val code: Int, @DrawableRes private val iconRes: Int) {
    /**
     * The codes run 0 to 2 in declaration order, so code equals ordinal. Reordering the entries
     * keeps each code as written, not its ordinal.
     */
    Navigational(0, R.drawable.header_bar_navigation_back),
    Closable(1, R.drawable.header_bar_navigation_close),
    BackToHome(2, R.drawable.header_bar_navigation_home);

    fun code(): Int = code

    @DrawableRes
    fun iconRes(): Int = iconRes
}
