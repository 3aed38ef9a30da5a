package com.fenvevo.base.common.util

import androidx.fragment.app.Fragment

import com.fenvevo.designlib.circuitui.components.SumUpHeaderBar

/**
 * Finds the header bar of the nearest [SumUpHeaderBarProvider].
 *
 * @return the provider's header bar, or null if none is found
 */
fun Fragment.findHeaderBar(): SumUpHeaderBar? = findToolbarProvider()?.toolbarConfiguration?.headerBar

/**
 * Finds the hosting [SumUpHeaderBarProvider]. Checks the hosting activity first, then this
 * fragment, then walks up through the parent fragments.
 *
 * @return [SumUpHeaderBarProvider], or null if none is found
 */
fun Fragment.findToolbarProvider(): SumUpHeaderBarProvider? {
    // The activity wins over the fragment itself. requireActivity() throws when the fragment is
    // not attached.
    return requireActivity() as? SumUpHeaderBarProvider
        ?: this as? SumUpHeaderBarProvider
        ?: parentFragment?.findToolbarProvider()
}

/**
 * A screen that hosts a header bar for its fragments.
 */
interface SumUpHeaderBarProvider {
    val toolbarConfiguration: SumUpHeaderBarConfiguration?
}
