/*
 * Base for QRC activation screens that turns view states into navigation. Starting replaces the
 * root container with the fragment a subclass creates, Invalid calls finish on sdkViewModel, and
 * other states are ignored. It also updates child views' accessibility importance whenever the
 * child back stack changes.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.torlatro.sdk.extensions.zReversed
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.ui.TorlatroFragment

/**
 * Abstract QRC activation fragment.
 */
abstract class QrcActivationFragment : TorlatroFragment() {

    /**
     * Get container resources.
     */
    internal abstract val containerResources: ActivationContainerResources

    /**
     * Create Activation fragment when activation view state is starting.
     */
    internal abstract fun onCreateActivationFragment(): ActivationFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the top-most child fragment's view stays visible to accessibility services.
        childFragmentManager.addOnBackStackChangedListener {
            // Only the first fragment in zReversed order that has a view gets AUTO. A fragment
            // without a view does not consume that slot, because the right side of a safe-call
            // assignment is not evaluated.
            var isFirst = true
            for (fragment in childFragmentManager.fragments.zReversed()) {
                fragment.view?.importantForAccessibility = when {
                    isFirst -> {
                        isFirst = false
                        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    }

                    else -> View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                }
            }
        }
    }

    /**
     * Navigate to instance of fragment
     */
    internal fun navigateTo(fragment: Fragment) {
        // Replacement goes through the parent manager without addToBackStack, so back does not
        // return here; commit runs the transaction asynchronously.
        parentFragmentManager
            .beginTransaction()
            .replace(R.id.qrc_root_container, fragment)
            .commit()
    }

    /**
     * Set view state of the fragment.
     */
    internal fun setState(state: QrcActivationViewState) {
        when (state) {
            is QrcActivationViewState.Starting -> onStarting()
            is QrcActivationViewState.Invalid -> onInvalid()
            else -> Unit
        }
    }

    private fun onStarting() {
        navigateTo(onCreateActivationFragment())
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }
}
