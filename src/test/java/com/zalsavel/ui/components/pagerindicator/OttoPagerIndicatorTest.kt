package com.zalsavel.ui.components.pagerindicator

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uiresources.R

@RunWith(RobolectricTestRunner::class)
class OttoPagerIndicatorTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun showsOneDotAPageAndItsButtonsTurnThePages() {
        val pager = ViewPager(activity)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, page: Any) = view === page
            override fun instantiateItem(container: ViewGroup, position: Int): Any = View(activity).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
        }
        val indicator = OttoPagerIndicator(activity)
        indicator.setupWithViewPager(pager)
        val dots = indicator.findViewById<LinearLayout>(R.id.pager_indicator_dots)
        val previous = indicator.findViewById<View>(R.id.pager_indicator_nav_left)
        val next = indicator.findViewById<View>(R.id.pager_indicator_nav_right)
        assertEquals(3, dots.childCount)
        assertTrue(dots.getChildAt(0).isSelected)
        assertEquals(View.INVISIBLE, previous.visibility)

        next.performClick()
        next.performClick()
        assertEquals(2, pager.currentItem)
        assertTrue(dots.getChildAt(2).isSelected)
        assertEquals(View.INVISIBLE, next.visibility)
        previous.performClick()
        assertEquals(1, pager.currentItem)

        indicator.setHideNavigationCta(true)
        assertEquals(View.INVISIBLE, previous.visibility)
        assertEquals(View.INVISIBLE, next.visibility)
    }
}
