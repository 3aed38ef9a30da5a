/*
 * Shows a progress spinner with a title and subtitle, and updates them as setState receives the
 * Starting, Scanned or Authorizing payment states. onCreate postpones the enter transition for up
 * to one second. Each handled state releases it, so the screen appears already filled in. The
 * spinner starts in onViewCreated and stops in onDestroyView. Scanned and Authorizing move
 * accessibility focus to the title, guarded by flags in the activity-scoped A11yPaymentViewModel.
 * setState reads views bound in onViewCreated, so it must be called only after that.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.qrc.R

import java.util.concurrent.TimeUnit

/**
 * A subclass supplies the string resource ids scanned, inProgress and pleaseWait through
 * fragmentResources.
 */
internal abstract class LoadingFragment : Fragment() {

    /**
     * The model is scoped to the activity, so its focus flags outlive this fragment's view and
     * instance.
     */
    private val a11yViewModel by activityViewModels<A11yPaymentViewModel>()

    abstract val fragmentResources: LoadingFragmentResources

    /**
     * Kept as a nullable field so onDestroyView can stop the animation. It stays null if no view
     * was ever created.
     */
    private var progressIcon: CircularProgressDrawable? = null

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var icon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no state arrives within one second, the timeout runs the transition anyway. Otherwise
        // startPostponedEnterTransition in a state handler releases it sooner.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.qrc_payment_loading_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the drawable's animation when the view goes away.
        progressIcon?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText = view.findViewById(R.id.qrc_payment_loading_title)
        subTitleText = view.findViewById(R.id.qrc_payment_loading_sub_title)
        icon = view.findViewById(R.id.qrc_payment_loading_icon)

        // The local val shadows the field. The also block stores the same drawable in the field
        // for onDestroyView.
        val progressIcon = CircularProgressDrawable(requireContext()).apply {
            setStrokeWidth(resources.getDimension(R.dimen.qrc_payment_loading_stroke_width))
            setColorSchemeColors(ResourcesCompat.getColor(
                /* res = */ resources,
                /* id = */ R.color.progressIndicator,
                /* theme = */ null,
            ))
        }.also { progressIcon = it }

        progressIcon.start()

        icon.setImageDrawable(progressIcon)
    }

    /**
     * For Starting, only the spinner is announced, with a loading description. Both texts are
     * invisible, which keeps their layout space, and are excluded from accessibility.
     */
    private fun onStarting(state: QrcPaymentViewState.Starting) {
        icon.contentDescription = getString(R.string.qrc_payment_accessibility_loading_qr_code)
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        titleText.isInvisible = true
        titleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        subTitleText.isInvisible = true
        subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        startPostponedEnterTransition()
    }

    /**
     * For Scanned, the spinner goes silent and the title shows the scanned text with a matching
     * description. The subtitle stays hidden.
     */
    private fun onScanned(state: QrcPaymentViewState.Scanned) {
        icon.contentDescription = null
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        titleText.setText(fragmentResources.scanned)
        titleText.contentDescription = getString(fragmentResources.scanned)
        titleText.isVisible = true
        titleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        subTitleText.isInvisible = true
        subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        startPostponedEnterTransition()
        requestInitialScannedFocus()
    }

    /**
     * For Authorizing, both title and subtitle are visible and readable, and the spinner goes
     * silent.
     */
    private fun onAuthorizing(state: QrcPaymentViewState.Authorizing) {
        icon.contentDescription = null
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        titleText.setText(fragmentResources.inProgress)
        titleText.contentDescription = getString(fragmentResources.inProgress)
        titleText.isVisible = true
        titleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        subTitleText.setText(fragmentResources.pleaseWait)
        subTitleText.isVisible = true
        subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        startPostponedEnterTransition()
        requestInitialAuthorizingFocus()
    }

    /**
     * The flag lives in an activity-scoped view model, so focus is requested at most once per
     * activity. This still holds if the state repeats or the fragment is recreated. The 100 ms
     * delay lets the text change reach the layout first; a screen replaced in the meantime has no
     * activity to ask.
     */
    private fun requestInitialScannedFocus() = titleText.postDelayed({
        if (!isAdded || a11yViewModel.isScannerFocused) return@postDelayed
        a11yViewModel.isScannerFocused = true
        titleText.requestAccessibilityFocus()
    }, 100)

    /**
     * Uses a separate flag from the scanned one. After the title is focused for Scanned, it can
     * still be focused once for Authorizing.
     */
    private fun requestInitialAuthorizingFocus() = titleText.postDelayed({
        if (!isAdded || a11yViewModel.isAuthorizingFocused) return@postDelayed
        a11yViewModel.isAuthorizingFocused = true
        titleText.requestAccessibilityFocus()
    }, 100)

    /**
     * Any state other than these three leaves the views untouched, and every branch yields Unit.
     */
    fun setState(
        state: QrcPaymentViewState,
    ) = when (state) {
        is QrcPaymentViewState.Starting -> onStarting(state)
        is QrcPaymentViewState.Scanned -> onScanned(state)
        is QrcPaymentViewState.Authorizing -> onAuthorizing(state)
        else -> Unit
    }
}
