/*
 * Adds verticalSpaceHeight above and below each list item and draws a divider drawable under the
 * items. Offsets come from getItemOffsets, while drawing happens in onDrawOver, after the
 * children, so the divider is painted on top of item content.
 */
package com.fenvevo.base.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenvevo.base.common.R

/**
 * Generic decorator for drawing a divider between items in a list.
 */
class VerticalListDividerItemDecoration(
    context: Context,
    private val startMargin: Int = 0,
    private val endMargin: Int = 0,
    private val verticalSpaceHeight: Int = 0,
    private val showDivider: Boolean = true,
    private val showLastDivider: Boolean = true
) : RecyclerView.ItemDecoration() {

    private val divider = ResourcesCompat.getDrawable(
        context.resources,
        R.drawable.vertical_list_divider_background,
        null
    )

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.top = verticalSpaceHeight
        outRect.bottom = verticalSpaceHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!showDivider) return
        val left = startMargin
        val right = parent.width - parent.paddingRight - endMargin

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            // With showLastDivider off, last is -1 and the skipped position is itemCount - 1. For
            // example, with 10 items only position 9 gets no divider. With it on, the compared
            // value is itemCount, which no child has, so every bound child gets one.
            val last = if (showLastDivider) 0 else -1
            // pos >= 0 skips children that have no adapter position, since NO_POSITION is -1.
            if (pos >= 0 && pos != (parent.layoutManager?.let { it.itemCount + last } ?: 0)) {
                val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                // The divider starts past the child's bottom margin plus verticalSpaceHeight,
                // which is where the bottom offset set in getItemOffsets ends.
                val top = child.bottom + layoutParams.bottomMargin + verticalSpaceHeight
                val bottom = top + divider!!.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
    }
}
