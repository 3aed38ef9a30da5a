/*
 * Keeps a row of dots and two page buttons in step with a ViewPager. setupWithViewPager registers
 * a page listener, and every page selection, pager change or setHideNavigationCta call runs
 * update. update rebuilds the dot count, marks the current dot and decides the button visibility.
 * The click listeners change currentItem directly, which then fires the listener again.
 */
package com.zalsavel.ui.components.pagerindicator

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import uiresources.R

/**
 * One dot a page of a [ViewPager], the current one highlighted, between "previous" and "next"
 * buttons that turn the page. The buttons can be hidden, e.g. where swiping is enough.
 */
class OttoPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val navLeft: Button
    private val navRight: Button
    private val dots: LinearLayout
    /**
     * Stays null until setupWithViewPager; until then the buttons do nothing and update shows no
     * dots.
     */
    private var viewPager: ViewPager? = null
    private var hideNavigationCta = false

    /**
     * Kept as a single field so the same instance can be removed from the previous pager.
     */
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = update()
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        inflate(context, R.layout.otto_pager_indicator, this)
        navLeft = findViewById(R.id.pager_indicator_nav_left)
        navRight = findViewById(R.id.pager_indicator_nav_right)
        dots = findViewById(R.id.pager_indicator_dots)
        navLeft.setOnClickListener { viewPager?.let { it.currentItem = it.currentItem - 1 } }
        navRight.setOnClickListener { viewPager?.let { it.currentItem = it.currentItem + 1 } }
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        // Detaches from the old pager first, so it no longer drives this indicator.
        this.viewPager?.removeOnPageChangeListener(pageListener)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageListener)
        update()
    }

    fun setHideNavigationCta(hide: Boolean) {
        hideNavigationCta = hide
        update()
    }

    fun setNavLeftContentDescription(description: String?) {
        navLeft.contentDescription = description
    }

    fun setNavRightContentDescription(description: String?) {
        navRight.contentDescription = description
    }

    private fun update() {
        // With no pager or adapter the count is 0, so all dots are removed and both buttons
        // hidden, since 0 > 0 and 0 < -1 are false.
        val count = viewPager?.adapter?.count ?: 0
        val current = viewPager?.currentItem ?: 0
        val size = resources.getDimensionPixelSize(R.dimen.otto_pager_indicator_dot)
        // Existing dots are reused; only the missing ones are created, and extras are removed from
        // the end.
        while (dots.childCount < count) {
            dots.addView(View(context).apply {
                setBackgroundResource(R.drawable.otto_pager_indicator_dot)
                // A margin of half a dot on each side leaves one dot width between neighbouring
                // dots.
                layoutParams = LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
            })
        }
        while (dots.childCount > count) dots.removeViewAt(dots.childCount - 1)
        // isSelected drives the dot drawable's selected state, marking only the current page.
        for (i in 0 until count) dots.getChildAt(i).isSelected = i == current
        // INVISIBLE rather than GONE keeps the button's space, so the dots don't shift. With 3
        // pages, page 0 hides left and page 2 hides right.
        navLeft.visibility = if (!hideNavigationCta && current > 0) VISIBLE else INVISIBLE
        navRight.visibility = if (!hideNavigationCta && current < count - 1) VISIBLE else INVISIBLE
    }
}
