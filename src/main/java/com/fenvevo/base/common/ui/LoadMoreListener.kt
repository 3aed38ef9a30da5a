package com.fenvevo.base.common.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/*
 * Scroll listener for a RecyclerView with support for GridLayoutManager and LinearLayoutManager.
 * Triggers callback when the user has reached the end of the list and the next items should be loaded.
 * The callback [load] should call [itemsLoaded] to indicate that the items have been loaded and the
 * next load can be triggered.
 */
class LoadMoreListener(
    private val loadMoreThreshold: Int = 5,
    private val load: () -> Unit
) : RecyclerView.OnScrollListener() {

    /**
     * Set before load() is called and cleared only by itemsLoaded(), so only one load runs at a
     * time.
     */
    private var isLoading = false

    private fun shouldLoadMoreItems(lastVisibleItemPosition: Int, currentItemCount: Int): Boolean {
        if (isLoading) return false
        // Grid rule: the threshold is not used, so a load starts only once the last item is
        // visible. For example, 20 items need position 19 on screen.
        return lastVisibleItemPosition >= currentItemCount - 1
    }

    /**
     * Linear rule: a load starts once at most loadMoreThreshold items remain past the visible
     * window. With 50 items, 10 children and threshold 5, it fires once the first visible position
     * reaches 35. A list that fits on screen never loads.
     */
    private fun shouldLoadMoreItems(
        currentItemCount: Int,
        visibleItemCount: Int,
        firstVisibleItemPosition: Int
    ) = !isLoading
            && currentItemCount > visibleItemCount
            && currentItemCount - visibleItemCount <= firstVisibleItemPosition + loadMoreThreshold

    private fun RecyclerView.getGridLayoutManager(): GridLayoutManager {
        return layoutManager as GridLayoutManager
    }

    private fun RecyclerView.getLinearLayoutManager(): LinearLayoutManager {
        return layoutManager as LinearLayoutManager
    }

    fun itemsLoaded() {
        isLoading = false
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only downward scrolls can start a load.
        if (dy <= 0) return

        // GridLayoutManager must be tested first because it extends LinearLayoutManager.
        val shouldLoad = when (recyclerView.layoutManager) {
            is GridLayoutManager -> shouldLoadMoreItems(
                recyclerView.getGridLayoutManager().findLastVisibleItemPosition(),
                recyclerView.getGridLayoutManager().itemCount
            )
            is LinearLayoutManager -> shouldLoadMoreItems(
                recyclerView.getLinearLayoutManager().itemCount,
                recyclerView.childCount,
                recyclerView.getLinearLayoutManager().findFirstVisibleItemPosition()
            )
            else -> false
        }
        if (shouldLoad) {
            // Set before load() so that scroll events during the load do not start another one.
            isLoading = true
            load()
        }
    }
}
