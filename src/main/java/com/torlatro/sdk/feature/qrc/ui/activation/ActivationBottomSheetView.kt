/*
 * Hosts a draggable bottom sheet whose header toggles it between expanded and collapsed, and whose
 * scrolling body holds content supplied from outside. Construction inflates the layout and wires
 * the scroll and click handlers, but the BottomSheetBehavior is obtained only in
 * onAttachedToWindow, so the header click and the slide callback depend on the view having been
 * attached first. Both animation handlers clamp a raw position to 0..1, ease it through an
 * interpolator, and write the result into view alphas. A single Listener, tied to a lifecycle
 * owner, hears only about the sheet becoming fully expanded.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import interpolator.EaseInterpolator
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class ActivationBottomSheetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    interface Listener {

        fun onBottomSheetExpanded()

    }

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    private lateinit var bottomSheetHeaderContainer: ViewGroup
    private lateinit var bottomSheetShadow: View
    private lateinit var bottomSheetDivider: View
    private lateinit var bottomSheetDividerShadow: View
    private lateinit var bottomSheetDragIndicator: View
    private lateinit var bottomSheetRoot: View
    private lateinit var bottomSheetHeaderClickArea: View
    private lateinit var bottomSheetScrollView: NestedScrollView

    /**
     * Registered in onAttachedToWindow, so it only fires once the behavior exists.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        private val interpolator = EaseInterpolator()

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // A slide offset of 1 (expanded) gives 0 and of 0 (collapsed) gives 1, so the drag
            // indicator and shadow fade out as the sheet opens. Offsets below collapsed, for
            // example -0.5, give 1.5, which the clamp caps at 1.
            val slide = interpolator.getInterpolation(max(0f, min(1f, abs(1f - slideOffset))))

            bottomSheetDragIndicator.alpha = slide
            bottomSheetShadow.alpha = slide
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                listener?.onBottomSheetExpanded()
            }
        }
    }

    private val scrollViewOnScrollChangeListener = object : NestedScrollView.OnScrollChangeListener {

        private val interpolator = EaseInterpolator()

        // 40 dp in pixels, taken from the system display density; at density 2 this is 80 px.
        private val topZone: Int = (Resources.getSystem().displayMetrics.density * 40).toInt()

        override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
            // At density 2, scrollY 40 gives 40 / 80 = 0.5 before easing, and any scroll of 80 px
            // or more saturates at 1. The divider and its shadow then cross-fade, so their alphas
            // always sum to 1.
            val dividerShadowAlpha = interpolator.getInterpolation(max(0f, min(1f, abs(scrollY.toFloat() / topZone))))

            bottomSheetDividerShadow.alpha = dividerShadowAlpha
            bottomSheetDivider.alpha = 1 - dividerShadowAlpha
        }
    }

    private var listener: Listener? = null

    init {
        inflate(context, R.layout.activation_bottom_sheet_view, this)

        bottomSheetHeaderContainer = findViewById(R.id.activation_bottom_sheet_header_container)
        bottomSheetShadow = findViewById(R.id.activation_fragment_bottom_sheet_shadow)
        bottomSheetDivider = findViewById(R.id.activation_bottom_sheet_content_divider)
        bottomSheetDividerShadow = findViewById(R.id.activation_bottom_sheet_content_divider_shadow)
        bottomSheetDragIndicator = findViewById(R.id.activation_bottom_sheet_content_drag_indicator)
        bottomSheetRoot = findViewById(R.id.activation_bottom_sheet_content_root)
        bottomSheetHeaderClickArea = findViewById(R.id.activation_bottom_sheet_header_click_area)
        bottomSheetScrollView = findViewById(R.id.activation_bottom_sheet_scroll_view)

        bottomSheetScrollView.setOnScrollChangeListener(scrollViewOnScrollChangeListener)
        bottomSheetHeaderClickArea.setOnClickListener {
            // Any state other than expanded, including collapsed, dragging or settling, leads to
            // expanded.
            val state = bottomSheetBehavior.state
            bottomSheetBehavior.state = when (state) {
                BottomSheetBehavior.STATE_EXPANDED -> BottomSheetBehavior.STATE_COLLAPSED
                else -> BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // BottomSheetBehavior.from throws unless this view's layout params carry a
        // BottomSheetBehavior, so the view must sit inside a CoordinatorLayout set up for one.
        bottomSheetBehavior = BottomSheetBehavior.from(this)
        // The peek height equals the header height, so only the header shows while collapsed.
        bottomSheetBehavior.setPeekHeight(resources.getDimensionPixelSize(R.dimen.qrc_activation_header_height))
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback)
    }

    fun setListener(owner: LifecycleOwner, block: Listener) {
        // The identity check clears the listener only if it is still the one this owner set, so a
        // later registration is not wiped when an earlier owner is destroyed.
        owner.lifecycle.onDestroyed {
            if (listener === block) {
                listener = null
            }
        }
        listener = block
    }

    fun setContentView(view: View) {
        bottomSheetScrollView.addView(view)
    }

    fun setHeaderView(view: View) {
        bottomSheetHeaderContainer.addView(view)
    }
}
