package com.torlatro.sdk.feature.qrc.ui.activation

import android.annotation.SuppressLint
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

/**
 * There are no standard View constructors, so this class is created in code and not inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
internal class ViewPagerWrapper(
    private val viewPager2: ViewPager2,
    adapter: ViewPagerAdapter
) : ViewPager(viewPager2.context) {

    private val adapterWrapper = PagerAdapterWrapper(adapter)
    private val pageCallbackWrapper = PageCallbackWrapper(viewPager2)

    override fun addOnPageChangeListener(listener: OnPageChangeListener) {
        pageCallbackWrapper.add(listener)
    }

    override fun getAdapter(): PagerAdapter = adapterWrapper

    override fun getCurrentItem(): Int = viewPager2.currentItem

    override fun removeOnPageChangeListener(listener: OnPageChangeListener) {
        pageCallbackWrapper.remove(listener)
    }

    override fun setCurrentItem(item: Int) {
        viewPager2.currentItem = item
    }

    private class PagerAdapterWrapper(val adapter: ViewPagerAdapter) : PagerAdapter() {
        override fun getCount(): Int = adapter.itemCount

        override fun isViewFromObject(view: View, obj: Any): Boolean = true
    }

    private class PageCallbackWrapper(
        private val viewPager: ViewPager2
    ) : ViewPager2.OnPageChangeCallback() {

        /**
         * The linked set keeps listeners in insertion order and ignores duplicates. Adding the
         * same listener twice leaves the size unchanged, so the callback is registered only once.
         */
        private val listeners = linkedSetOf<ViewPager.OnPageChangeListener>()

        fun add(listener: ViewPager.OnPageChangeListener) {
            listeners.add(listener)
            if (listeners.size == 1) {
                viewPager.registerOnPageChangeCallback(this)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // Maps ViewPager2 scroll-state constants to the ViewPager ones. Any other value is
            // dropped without notifying listeners.
            val wrappedState = when (state) {
                ViewPager2.SCROLL_STATE_IDLE -> ViewPager.SCROLL_STATE_IDLE
                ViewPager2.SCROLL_STATE_DRAGGING -> ViewPager.SCROLL_STATE_DRAGGING
                ViewPager2.SCROLL_STATE_SETTLING -> ViewPager.SCROLL_STATE_SETTLING
                else -> null
            } ?: return

            listeners.forEach { it.onPageScrollStateChanged(wrappedState) }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            listeners.forEach { it.onPageScrolled(position, positionOffset, positionOffsetPixels) }
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            listeners.forEach { it.onPageSelected(position) }
        }

        fun remove(listener: ViewPager.OnPageChangeListener) {
            listeners.remove(listener)
            // Once the set is empty the callback is unregistered, so ViewPager2 stops calling it
            // until a listener is added again.
            if (listeners.size == 0) {
                viewPager.unregisterOnPageChangeCallback(this)
            }
        }
    }
}
