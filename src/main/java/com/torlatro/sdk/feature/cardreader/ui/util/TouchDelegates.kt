/*
 * accessibleTouchDelegate builds a TouchDelegate that grows a small view's hit area.
 * TouchDelegateComposite lets one parent hold several such delegates.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import kotlin.math.max

/**
 * A touch delegate that widens this view's touch area, in its parent's coordinates, to at least
 * 48dp each way, the smallest target that accessibility asks for. Build it once the view is laid out.
 */
fun View.accessibleTouchDelegate(): TouchDelegate {
    val min = (48 * resources.displayMetrics.density).toInt()
    val bounds = Rect().also { getHitRect(it) }
    // Half the shortfall goes on each side. For example, with density 2, min is 96 px, so a 40 px
    // wide view gets dx 28 and a 96 px wide hit area.
    val dx = max(0, min - bounds.width()) / 2
    val dy = max(0, min - bounds.height()) / 2
    // Negative insets grow the rect; a view that is already large enough gets 0 and keeps its
    // size.
    bounds.inset(-dx, -dy)
    return TouchDelegate(bounds, this)
}

/**
 * Hands each touch of [view] to every one of [delegates]: a view holds only one touch delegate.
 */
class TouchDelegateComposite(
    view: View,
    private vararg val delegates: TouchDelegate,
) : TouchDelegate(Rect(), view) {
    /**
     * The composite's own bounds are empty, so only the delegates' areas count.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        for (delegate in delegates) {
            // Each delegate gets its own copy, since a TouchDelegate may move the event's location
            // before dispatching it.
            val copy = MotionEvent.obtain(event)
            // The delegate call comes before ||, so every delegate sees the event even after one
            // has handled it.
            handled = delegate.onTouchEvent(copy) || handled
            copy.recycle()
        }
        return handled
    }
}
