/*
 * Hosts a dev-mode QRC payment screen made of a toolbar and a child container whose content is
 * swapped to match the current state. setState routes each state to onSelection, onLoading or
 * onFailed. Each of these sets the toolbar's visibility and enabled flag, then calls navigateTo to
 * replace the child fragment. Subclasses supply the title and the three child fragments. setState
 * must only be called after onViewCreated, because toolbar is lateinit and is assigned there.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

internal abstract class DevModeQrcPaymentFragment : Fragment() {

    lateinit var toolbar: Toolbar
    /**
     * Class name of the child fragment last committed. It is null until the first navigation, so
     * the first call to navigateTo always commits.
     */
    private var lastTag: String? = null

    abstract val titleResId: Int
    abstract fun onCreateSelectionFragment(): DevModeSelectionFragment
    abstract fun onCreateLoadingFragment(): DevModeLoadingFragment
    abstract fun onCreateFailedFragment(): FailedFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.qrc_payment_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
    }

    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(titleResId)
        // Delegates to the activity's back handling. If the fragment is detached, activity is null
        // and a tap does nothing.
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    open fun onSelection() {
        toolbar.isVisible = true
        toolbar.isEnabled = true
        navigateTo(onCreateSelectionFragment())
    }

    open fun onLoading() {
        // isInvisible hides the toolbar but keeps its layout space, so the child container does
        // not shift while loading.
        toolbar.isInvisible = true
        toolbar.isEnabled = true
        navigateTo(onCreateLoadingFragment())
    }

    open fun onFailed(state: DevModeQrcPaymentState.Failed) {
        toolbar.isInvisible = true
        toolbar.isEnabled = false

        // When finish is true, no child transaction is made and whichever child is already shown
        // stays; only the toolbar changes.
        if (!state.finish) {
            navigateTo(onCreateFailedFragment())
        }
    }

    /**
     * Initial, Completed and Invalid fall to else and leave the toolbar and child untouched.
     */
    fun setState(state: DevModeQrcPaymentState) {
        when (state) {
            is DevModeQrcPaymentState.Selection -> onSelection()
            is DevModeQrcPaymentState.Loading -> onLoading()
            is DevModeQrcPaymentState.Failed -> onFailed(state)
            else -> Unit
        }

    }

    private fun navigateTo(fragment: Fragment) {
        val newTag = fragment.javaClass.name

        // Compares class names, so a fresh instance of the class already shown is dropped. For
        // example, two Loading states in a row keep the first loading fragment.
        if (lastTag == newTag) return

        childFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.child_container, fragment)
            // fade transition
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commit()

        // Recorded right after commit, even though commit is applied asynchronously, so a second
        // call before it runs is still skipped.
        lastTag = newTag
    }
}
