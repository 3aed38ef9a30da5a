/*
 * Shows activation pages in a ViewPager2 with a dot indicator and reports page selections to a
 * listener. Construction inflates the layout, binds both views, wires the adapter and page
 * callback, then applies the indicator's navigation setting. setContent later fills the adapter
 * and refreshes the indicator. Content changes and page selections both rewrite the indicator's
 * previous and next accessibility descriptions.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import accessibility.AccessibilityStateChecker
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

/**
 * View for activation pager displaying pages of content and pager indicator.
 */
internal class ActivationPagerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Listener for ActivationPagerView events such as page changed.
     */
    interface Listener {
        fun onPageChanged(position: Int, isLastPage: Boolean)
    }

    private lateinit var pagerView: ViewPager2
    private lateinit var dotIndicator: OttoPagerIndicator
    private lateinit var pagerAdapter: ViewPagerAdapter
    private lateinit var dotIndicatorAdapter: ViewPagerWrapper

    private var listener: Listener? = null

    init {
        // Inflation must come first because bindView looks the views up in this layout.
        // initPagerView reads the lateinit fields that bindView sets, so reordering these calls
        // throws on access.
        inflate(context, R.layout.activation_pager_view, this)
        bindView()
        initPagerView()
        setupConfiguration()
    }

    /**
     * Setup the view with the given content.
     */
    fun setContent(content: ActivationPagerContent) {
        pagerAdapter.content = content
        pagerAdapter.notifyDataSetChanged()
        // INVISIBLE rather than GONE, so the indicator keeps its space; with zero or one page
        // there is nothing to navigate.
        dotIndicator.visibility = if (pagerAdapter.itemCount > 1) VISIBLE else INVISIBLE
        dotIndicator.setupWithViewPager(dotIndicatorAdapter)
        updateContentDescription()
    }

    /**
     * Setup listener for PagerView events.
     */
    fun setListener(owner: LifecycleOwner, block: Listener) {
        // Clears the listener on destroy only if it is still this block, so a listener set later
        // by another owner survives.
        owner.lifecycle.onDestroyed {
            if (listener == block) listener = null
        }

        listener = block
    }

    private fun bindView() {
        pagerView = findViewById(R.id.activation_viewpager)
        dotIndicator = findViewById(R.id.activation_pager_indicator)
    }

    private fun initPagerView() {
        pagerAdapter = ViewPagerAdapter()
        dotIndicator.visibility = INVISIBLE
        pagerView.adapter = pagerAdapter
        observePageChanged()
        dotIndicatorAdapter = ViewPagerWrapper(pagerView, pagerAdapter)
        // If the pager's first child is a RecyclerView, its overscroll effect is turned off;
        // otherwise nothing changes.
        val recyclerView = pagerView.getChildAt(0)
        if (recyclerView is RecyclerView) {
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }
    }

    private fun observePageChanged() {
        pagerView.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateContentDescription()
                // Single-page content never notifies the listener; with three pages, selecting
                // position 2 passes isLastPage true.
                if (pagerAdapter.itemCount > 1) {
                    listener?.onPageChanged(position, position == pagerAdapter.itemCount - 1)
                }
            }
        })
    }

    private fun setupConfiguration() {
        // Passes true only when the resource flag is set and both font scaling and accessibility
        // are off. This is rerun on configuration change, since the resource value and font scale
        // can differ there.
        dotIndicator.setHideNavigationCta(
            resources.getBoolean(R.bool.activation_hide_dot_indicator_cta)
                    && !context.isFontScaleEnabled
                    && !AccessibilityStateChecker.isAccessibilityEnabled(context)
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupConfiguration()
    }

    private fun updateContentDescription() {
        // Position is one-based for the spoken text, so on the first of three pages the strings
        // get "1" and "3".
        val pagePosition = (pagerView.currentItem + 1).toString()
        val pageSize = pagerAdapter.itemCount.toString()
        dotIndicator.setNavRightContentDescription(
            context.getString(R.string.accessibility_dot_indicator_navigate_next_page, pagePosition, pageSize)
        )
        dotIndicator.setNavLeftContentDescription(
            context.getString(R.string.accessibility_dot_indicator_navigate_previous_page, pagePosition, pageSize)
        )
    }
}
