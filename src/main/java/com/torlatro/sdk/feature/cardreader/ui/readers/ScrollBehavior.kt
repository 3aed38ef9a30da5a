/*
 * Lets the app bar respond to nested scrolling only when the watched RecyclerView uses a
 * LinearLayoutManager, has an adapter and holds more than two items; otherwise the scroll start is
 * refused.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout

class ScrollBehavior(private val recyclerView: RecyclerView) : AppBarLayout.Behavior() {

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int,
    ): Boolean {
        if (recyclerView.layoutManager == null || recyclerView.layoutManager !is LinearLayoutManager) return false
        val adapter = recyclerView.adapter ?: return false
        val itemCount = adapter.itemCount

        // If the adapter is ScanningReadersAdapter, a count of 2 means only the header and footer,
        // so an empty reader list never moves the bar.
        return (itemCount > 2) && super
            .onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
    }
}
