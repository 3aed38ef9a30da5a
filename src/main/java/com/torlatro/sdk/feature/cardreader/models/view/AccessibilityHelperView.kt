/*
 * Invisible overlay that lets a user explore views by touch and trigger them with a double tap. On
 * a press it collects the clickable or described views under its nearest View ancestor, caching
 * them until the next layout. While a single finger slides, it selects the first cached view under
 * the finger, plays haptic feedback and speaks the view's description. Every event also goes to
 * the gesture detector, which clicks the selected view on a double tap. The entrance-mode flag,
 * the start point and the clean-on-none flag carry state between events.
 */
package com.torlatro.sdk.feature.cardreader.models.view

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
import com.torlatro.sdk.extensions.zReversed
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import kotlin.math.abs

internal class AccessibilityHelperView : View {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    /**
     * A double tap always clears the selection. It clicks the selected view only if that view is
     * enabled and clickable, and returns false otherwise.
     */
    private val listener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            selectedView?.let {
                selectedView = null
                if (it.isEnabled && it.isClickable) {
                    it.performClick()
                    return true
                }
            }
            return false
        }
    }

    /**
     * Assigned in init, which every constructor calls.
     */
    private lateinit var gestureDetector: GestureDetector

    private var touchSlop: Int = 0

    /**
     * The list order sets hit-test priority, because the first rectangle that contains the point
     * wins.
     */
    private val clickables: MutableList<ClickableItem> = mutableListOf()
    private var selectedView: View? = null
    /**
     * True while one finger is exploring. Move events select views only while this is set.
     */
    private var isInEntranceMode: Boolean = false
    /**
     * Starts true so that the first press builds the list.
     */
    private var isClickablesDirty: Boolean = true
    /**
     * Anchor for the slop check. It is reset on each press and on each new selection.
     */
    private var startX = -1f
    private var startY = -1f

    /**
     * Set on a press so that the first touch over empty space clears the previous selection once.
     */
    private var cleanOnNone: Boolean = false

    /**
     * Resolved from the global context the first time a description is spoken.
     */
    private val accessibilityDelegate: PaymentsAccessibilityDelegate by lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentsAccessibilityDelegate::class.java), null)
    }

    private fun init(context: Context) {
        gestureDetector = GestureDetector(context, listener).also {
            it.setIsLongpressEnabled(false)
        }
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    @SuppressLint("MissingSuperCall")
    override fun draw(canvas: Canvas) = Unit

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // View positions may have changed, so the list is rebuilt on the next press.
        isClickablesDirty = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // The detector sees every event regardless of what the branches below return, so
            // double taps are still detected.
            gestureDetector.onTouchEvent(event)
            return when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> onActionDown(event)
                MotionEvent.ACTION_MOVE -> onActionMove(event)
                MotionEvent.ACTION_UP -> onActionUp(event)
                MotionEvent.ACTION_POINTER_DOWN -> onActionPointerDown(event)
                MotionEvent.ACTION_POINTER_UP -> onActionPointerUp(event)
                else -> false
            }
        }
        return false
    }

    private fun onActionPointerUp(event: MotionEvent): Boolean {
        // The count still includes the leaving pointer, so 2 means one finger remains. Exploring
        // resumes without clearing the selection when that finger is over nothing.
        if (event.pointerCount == 2) {
            isInEntranceMode = true
            cleanOnNone = false
        }

        return false
    }

    private fun onActionPointerDown(event: MotionEvent): Boolean {
        // A second finger stops exploring.
        if (event.pointerCount > 1) {
            isInEntranceMode = false
        }

        return false
    }

    private fun onActionUp(event: MotionEvent): Boolean {
        // The selection is kept, so a later double tap can still click it.
        isInEntranceMode = false
        return false
    }

    private fun onActionMove(event: MotionEvent): Boolean {
        if (!isInEntranceMode) {
            return false
        }

        selectHoveredClickable(event.x, event.y)
        return false
    }

    private fun onActionDown(event: MotionEvent): Boolean {
        if (isClickablesDirty) {
            clickables.clear()
            // Walks up past non-View parents to the nearest View ancestor, which becomes the
            // search root.
            var parent = parent
            while (parent != null && parent !is View) {
                parent = parent.parent
            }

            (parent as? View)?.let(::findClickableViews)
            postInvalidate()
            isClickablesDirty = false
        }
        isInEntranceMode = true
        cleanOnNone = true
        startX = event.x
        startY = event.y
        // The start point was just set to this position, so the slop check returns here whenever
        // touchSlop is positive.
        selectHoveredClickable(event.x, event.y)
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    @SuppressLint("InlinedApi")
    private fun selectHoveredClickable(x: Float, y: Float) {
        // With touchSlop 16 and start (100,100), a move to (110,105) is ignored, while a move to
        // (120,100) is handled.
        if (abs(startX - x) < touchSlop && abs(startY - y) < touchSlop) {
            return
        }
        val clickedItem = clickables.firstOrNull { it.rect.contains(x, y) && it.view.visibility == VISIBLE }
        // Empty space clears the selection only once per press.
        if (clickedItem == null && cleanOnNone) {
            cleanOnNone = false
            selectedView = null
            return
        }
        // Staying on the same view repeats neither the feedback nor the speech.
        if (clickedItem != null && clickedItem.view != selectedView) {
            selectedView = clickedItem.view
            cleanOnNone = false
            // The anchor moves to this point, so the next selection needs fresh slop travel.
            startX = x
            startY = y
            if (clickedItem.view.isClickable) {
                performHapticFeedback(
                    HapticFeedbackConstants.CONTEXT_CLICK,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING or HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                )
            }

            clickedItem.view.contentDescription?.let { contentDescription ->
                if (contentDescription.isNotEmpty()) {
                    // The view id, widened to Long, is passed along with the text.
                    accessibilityDelegate.say(clickedItem.view.id.toLong(), contentDescription)
                }
            }
        }
    }

    /**
     * Depth-first search. A qualifying view is added and its children are not searched.
     */
    private fun findClickableViews(view: View) {
        if (addViewIfPossible(view)) {
            return
        }

        if (view is ViewGroup) {
            if (view.childCount > 0) {
                // Reversing the ascending-z order puts higher-z and later-drawn children first.
                ArrayList<View>().apply {
                    buildOrderedChildList(view, this)
                }.zReversed().forEach { v ->
                    findClickableViews(v)
                }

            }
        }
    }

    private fun addViewIfPossible(view: View): Boolean {
        if (view != this) {
            // The helper itself is excluded. A view qualifies if it is clickable or has a
            // non-empty description.
            if (view.isClickable || view.contentDescription?.isNotEmpty() == true) {
                // Starts from the view's bounds in its parent's coordinates.
                val rect = RectF(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat())
                mapRectFromViewToParent(view, rect)
                clickables.add(ClickableItem(view, rect))
                return true
            }
        }
        return false
    }

    /**
     * Applies the view's matrix. Then, for each ancestor below the helper's parent, it subtracts
     * that ancestor's scroll, applies its matrix and adds its left/top. For example, left 10
     * inside a group at left 50 with no scroll and identity matrices gives 60.
     */
    private fun mapRectFromViewToParent(view: View, rect: RectF) {
        view.matrix.mapRect(rect)
        var parent = view.parent
        while (parent is View && parent != this.parent) {
            rect.offset(-parent.scrollX.toFloat(), -parent.scrollY.toFloat())
            parent.matrix.mapRect(rect)
            rect.offset(parent.left.toFloat(), parent.top.toFloat())
            parent = parent.parent
        }
    }

    /**
     * Stable insertion sort by z: each child goes after earlier children whose z is not greater.
     * For z values [0,2,1] the result is children 0,2,1.
     */
    private fun buildOrderedChildList(viewGroup: ViewGroup, childList: MutableList<View>) {
        val childCount = viewGroup.childCount
        // A single child needs no sorting.
        if (childCount == 1) {
            childList.add(viewGroup.getChildAt(0))
        } else {
            for (i in 0 until childCount) {
                val child = viewGroup.getChildAt(i)
                val childZ: Float = child.z

                var orderedIndex = i
                while (orderedIndex > 0 && childList[orderedIndex - 1].z > childZ) {
                    orderedIndex--
                }
                childList.add(orderedIndex, child)
            }
        }
    }
}
