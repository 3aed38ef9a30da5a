/*
 * Gives SDK fragments the host activity's shared view model, typed only as SdkViewModel, plus a
 * fragment-manager lookup.
 */
package com.torlatro.sdk.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels

/** Convenience [Fragment] that provides some [TorlatroViewModel] related functionality. */
abstract class TorlatroFragment : Fragment() {

    private val _viewModel: TorlatroViewModel by activityViewModels()

    val sdkViewModel: SdkViewModel get() = _viewModel

    /**
     * Returns null when parentFragmentManager throws, as it does once the fragment is detached.
     */
    val parentFragmentManagerOrNull: FragmentManager?
        get() = try {
            parentFragmentManager
        } catch (ex: Exception) {
            null
        }
}
