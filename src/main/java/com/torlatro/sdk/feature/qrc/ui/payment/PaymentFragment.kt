/*
 * Switches the child container between the screens of the payment states and shows the info screen
 * on top of them. setState picks a screen factory for each state, and navigateTo replaces the
 * child without adding it to the back stack, so the back stack only ever holds the info screen. A
 * back stack listener keeps the back callback and the toolbar in step with whether info is shown.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.R

/**
 * The screen of a QRC payment: a toolbar with the payment method and its info action, over the
 * screen of the payment's state (loading, QR code, completed or failed). The info screen opens
 * over it, and back closes it.
 */
abstract class PaymentFragment : Fragment() {

    private lateinit var toolbar: Toolbar

    /**
     * The class name of the screen shown last. navigateTo skips a screen of the same class, so
     * Starting, Scanned and Authorizing, which all map to LoadingFragment, keep one loading screen
     * without replacing it.
     */
    private var lastTag: String? = null

    internal abstract val fragmentResources: PaymentFragmentResources

    internal abstract fun onCreateInfoFragment(): InfoFragment

    internal abstract fun onCreateQrCodeFragment(): QrCodeFragment

    internal abstract fun onCreateFailedFragment(): FailedFragment

    internal abstract fun onCreateLoadingFragment(): LoadingFragment

    internal abstract fun onCreateCompletedFragment(): CompletedFragment

    // Added after the container's own back handling, so it closes the info screen first
    private val closeInfo = object : OnBackPressedCallback(false) {
        // Pops the info screen. It is enabled only while the child back stack is not empty.
        override fun handleOnBackPressed() {
            childFragmentManager.popBackStack()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.qrc_payment_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setTitle(fragmentResources.methodName)
        // The navigation button goes through the dispatcher, so it is handled exactly like the
        // system back.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        toolbar.menu.add(fragmentResources.infoAbout).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                onShowInfoFragment()
                true
            }
        }
        // Tied to the view's lifecycle, so the callback is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, closeInfo)
        childFragmentManager.addOnBackStackChangedListener {
            // Only the info screen is ever added to the back stack, so a non-empty stack means
            // info is shown, and the toolbar hides under it.
            val infoShown = childFragmentManager.backStackEntryCount > 0
            closeInfo.isEnabled = infoShown
            toolbar.isVisible = !infoShown
        }
    }

    /**
     * Shows the screen of [state].
     */
    internal fun setState(state: QrcPaymentViewState) {
        // States not listed here leave the current screen in place.
        when (state) {
            is QrcPaymentViewState.Starting,
            is QrcPaymentViewState.Scanned,
            is QrcPaymentViewState.Authorizing -> navigateTo(onCreateLoadingFragment())
            is QrcPaymentViewState.InProgress -> onInProgress()
            is QrcPaymentViewState.Completed -> navigateTo(onCreateCompletedFragment())
            is QrcPaymentViewState.Failed -> navigateTo(onCreateFailedFragment())
            else -> Unit
        }
    }

    /**
     * The QR code is ready to be scanned.
     */
    open fun onInProgress() {
        // Open, so a subclass may change what is shown for InProgress.
        navigateTo(onCreateQrCodeFragment())
    }

    /**
     * Added to the back stack, so back, through closeInfo, returns to the state's screen.
     */
    fun onShowInfoFragment() {
        childFragmentManager.beginTransaction()
            .replace(R.id.child_container, onCreateInfoFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun navigateTo(fragment: Fragment) {
        val tag = fragment.javaClass.name
        // Example: a new LoadingFragment made while one is already shown returns here, and the new
        // instance is dropped.
        if (lastTag == tag) return
        lastTag = tag
        // A new state closes the info screen.
        if (childFragmentManager.backStackEntryCount > 0) childFragmentManager.popBackStack()
        childFragmentManager.beginTransaction()
            .replace(R.id.child_container, fragment)
            .commit()
    }
}
