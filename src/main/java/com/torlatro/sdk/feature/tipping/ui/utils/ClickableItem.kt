/*
 * Holds a view together with a float rectangle as one value; data class equality compares both.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.graphics.RectF
import android.view.View

internal data class ClickableItem(
    val view: View,
    val rect: RectF
)
