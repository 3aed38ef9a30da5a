/*
 * Wraps the Material bottom sheet behavior with a lock flag. Every touch and nested-scroll entry
 * point checks the flag before delegating. While locked, the parent behaviour never sees the
 * gesture, so the user cannot move the sheet, although code may still change its state.
 */
package com.zalsavel.ui.components.modal

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A bottom sheet behavior that ignores drags and flings while [isLocked]. State changes set in
 * code still apply. Layouts name it in app:layout_behavior.
 */
class LockableBottomSheetBehavior<V : View>(
    context: Context,
    attrs: AttributeSet?,
) : BottomSheetBehavior<V>(context, attrs) {

    /**
     * Read on every callback, so toggling it takes effect from the next gesture; a gesture already
     * in progress is not interrupted.
     */
    var isLocked = false

    /**
     * Short-circuit: when locked, super is never called and false lets touches pass through to the
     * sheet's own children.
     */
    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        !isLocked && super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        !isLocked && super.onTouchEvent(parent, child, event)

    /**
     * Refusing the nested scroll start means the later nested pre-scroll and scroll calls for that
     * gesture skip this behavior, so scrolling content inside the sheet does not drag it.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int,
    ): Boolean = !isLocked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)

    /**
     * Returning false while locked leaves a fling on inner content to that content instead of
     * settling the sheet.
     */
    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        velocityX: Float,
        velocityY: Float,
    ): Boolean = !isLocked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
}
