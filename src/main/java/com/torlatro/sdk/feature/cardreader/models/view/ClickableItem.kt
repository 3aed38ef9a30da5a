/*
 * Pairs a view with its hit rectangle, mapped into the helper's parent coordinates.
 */
package com.torlatro.sdk.feature.cardreader.models.view

import android.graphics.RectF
import android.view.View

data class ClickableItem(val view: View, val rect: RectF)
