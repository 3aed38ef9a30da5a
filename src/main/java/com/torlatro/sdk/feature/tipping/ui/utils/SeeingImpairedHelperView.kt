/*
 * Overlays a parent layout and lets users explore it by touch. Each draw rescans the parent's view
 * tree for clickable or described views and stores their on-screen bounds. Finger movement then
 * selects whichever stored view lies under the finger, gives haptic feedback and speaks its
 * content description through the payments accessibility delegate. A gesture detector, fed every
 * touch event, handles taps: a single tap repeats the description and a double tap clicks the
 * selected view. The touch handlers and the gesture listener share the selection, and a tap acts
 * only while a view is selected.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate

import kotlin.math.abs

internal class SeeingImpairedHelperView : View {
    /**
     * Rebuilt on every onDraw, and the rects are in raw screen coordinates so they can be compared
     * directly with MotionEvent.rawX and rawY.
     */
    private val clickableViews = mutableListOf<ClickableItem>()

    /**
     * Resolved from the global context on the first speak call, not at construction.
     */
    private val accessibilityDelegate: PaymentsAccessibilityDelegate by lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentsAccessibilityDelegate::class.java), null)
    }

    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context)
    }

    /**
     * Assigned in init, which every constructor calls, so it is set before any touch event
     * arrives.
     */
    private lateinit var gestureDetector: GestureDetector

    private var currentTouchedView: View? = null
    private var isTouching = false
    /**
     * Anchor point for the slop check; it moves only when the selection changes to a different
     * view.
     */
    private var startX = 0f
    private var startY = 0f
    private var touchSlop = 0

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            val view = currentTouchedView
            if (view == null) return false

            // Consumes the selection, so a following tap does nothing until the finger selects a
            // view again.
            currentTouchedView = null
            if (view.isEnabled && view.isClickable) {
                performHapticFeedback(
                    HapticFeedbackConstants.CONTEXT_CLICK,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING or HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
                view.performClick()
                return true
            }
            return false
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            val view = currentTouchedView
            if (view == null) return false

            currentTouchedView = null
            // A described view that is not clickable can still be selected and announced while
            // moving, but a tap does not re-announce it.
            if (view.isEnabled && view.isClickable && view.contentDescription?.isNotEmpty() == true) {
                speak(view.id.toLong(), view.contentDescription.toString())
                return true
            }
            return false
        }
    }

    /**
     * Returning true tells findClickableViews not to descend, so children of a collected view are
     * never collected separately. A view whose on-screen top is above this view's y is skipped.
     */
    private fun addViewIfPossible(view: View): Boolean {
        if (view != this &&
            (view.isClickable || view.contentDescription?.isNotEmpty() == true)
        ) {
            val locationOnScreen = IntArray(2)
            view.getLocationOnScreen(locationOnScreen)
            if (locationOnScreen[1] < this.y) return false
            val rect = RectF(
                locationOnScreen[0].toFloat(),
                locationOnScreen[1].toFloat(),
                locationOnScreen[0] + view.width.toFloat(),
                locationOnScreen[1] + view.height.toFloat()
            )
            clickableViews.add(
                ClickableItem(
                    view,
                    rect
                )
            )
            return true
        }
        return false
    }

    private fun findClickableViews(view: View) {
        // Depth-first walk in child order; because selection uses firstOrNull, the earliest
        // collected match wins where rects overlap.
        if (!addViewIfPossible(view) && view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findClickableViews(view.getChildAt(i))
            }
        }
    }

    private fun init(context: Context?) {
        gestureDetector = GestureDetector(context, gestureListener)
        gestureDetector.setIsLongpressEnabled(false)
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Returning true claims the gesture so this view receives the following move and up events.
     * Because startX and startY were just set to this point, the slop check returns early for any
     * positive touchSlop, so selection starts only after the finger moves.
     */
    private fun onActionDown(event: MotionEvent): Boolean {
        isTouching = true
        startX = event.rawX
        startY = event.rawY
        selectHoveredClickable(event.rawX, event.rawY)
        return true
    }

    private fun onActionMove(event: MotionEvent): Boolean {
        if (!isTouching) return false
        selectHoveredClickable(event.rawX, event.rawY)
        return false
    }

    /**
     * pointerCount already includes the new pointer, so tracking pauses as soon as a second finger
     * touches.
     */
    private fun onActionPointerDown(event: MotionEvent): Boolean {
        if (event.pointerCount > 1) {
            isTouching = false
        }
        return false
    }

    /**
     * pointerCount still includes the lifting pointer, so a value of 2 means one finger remains
     * and tracking resumes.
     */
    private fun onActionPointerUp(event: MotionEvent): Boolean {
        if (event.pointerCount == 2) {
            isTouching = true
        }
        return false
    }

    private fun onActionUp(): Boolean {
        isTouching = false
        return false
    }

    /**
     * Example: with touchSlop 8 and an anchor at (100, 200), a move to (105, 204) returns early,
     * while (109, 204) exceeds the slop on x and is hit-tested.
     */
    private fun selectHoveredClickable(rawX: Float, rawY: Float) {
        // Ignore movements that stay within the touch slop of the last selection point
        if (abs(startX - rawX) < touchSlop && abs(startY - rawY) < touchSlop) return

        val item = clickableViews.firstOrNull { it.rect.contains(rawX, rawY) && it.view.visibility == View.VISIBLE }
        if (item == null) {
            // Leaving every rect clears the selection but keeps the old anchor.
            currentTouchedView = null
            return;
        }

        // Feedback and speech fire only when the finger enters a different view, not on every move
        // inside the same one.
        if (item.view != currentTouchedView) {
            currentTouchedView = item.view
            startX = rawX
            startY = rawY
            performHapticFeedback(
                HapticFeedbackConstants.CONTEXT_CLICK,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING or HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
            if (item.view.contentDescription?.isNotEmpty() == true) {
                speak(item.view.id.toLong(), item.view.contentDescription.toString())
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        clickableViews.clear()
        // Rescanning on each draw keeps the stored bounds current after layout changes; the cast
        // requires the parent to be a ViewGroup.
        findClickableViews(parent as ViewGroup)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        // The detector is fed before the switch, so taps are recognised whichever branch handles
        // the event.
        gestureDetector.onTouchEvent(event)

        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onActionDown(event)
            MotionEvent.ACTION_MOVE -> onActionMove(event)
            MotionEvent.ACTION_POINTER_DOWN -> onActionPointerDown(event)
            MotionEvent.ACTION_POINTER_UP -> onActionPointerUp(event)
            MotionEvent.ACTION_UP -> onActionUp()

            else -> false
        }
    }

    fun speak(id: Long, content: String) {
        accessibilityDelegate.say(id, content)
    }
}
