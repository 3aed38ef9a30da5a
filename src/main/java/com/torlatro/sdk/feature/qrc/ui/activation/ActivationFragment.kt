/*
 * Drives the activation onboarding screen. It chooses one of two layouts once in onCreate, then in
 * onViewCreated builds the pager, the toolbar, the header view and the subclass's content view.
 * With the default layout, the header and content go into a bouncing bottom sheet. With the
 * accessibility layout, they go into plain containers under a pager sized to the screen. The
 * subclass pushes progress in through onActivated, onActivating and onNotActivated, which update
 * the header and move accessibility focus on certain transitions. Pager, switch, expand and
 * activate events flow back out through the abstract callbacks, and activation is forwarded only
 * after a requirements screen reports success.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.requirements.RequirementsFragment
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationBottomSheetHeaderView.ScreenState

/**
 * ActivationFragment is a [Fragment] for QRC onboarding UI and should be used to inform user about the activation process.
 */
public abstract class ActivationFragment : Fragment() {

    /**
     * Fixed once in onCreate. onCreateView and onViewCreated both branch on it, so the inflated
     * layout and the setup path always match.
     */
    private lateinit var activationLayoutType: ActivationLayoutType
    private lateinit var pagerView: ActivationPagerView
    private lateinit var toolbar: Toolbar
    private lateinit var bottomSheetHeaderView: ActivationBottomSheetHeaderView
    private lateinit var bottomSheetContentView: View
    /**
     * Stays null with the accessibility layout, since only setupDefaultLayout assigns it.
     */
    private var bottomSheetView: ActivationBottomSheetView? = null
    /**
     * The previous state, used to detect transitions. It starts as null, so the first state pushed
     * never triggers an announcement.
     */
    private var bottomSheetLastState: ScreenState? = null

    public abstract fun onCreateBottomSheetContentView(): View
    internal abstract val fragmentResources: ActivationFragmentResources
    public abstract val activationPagerContent: ActivationPagerContent

    public abstract fun onSwitchChanged(isChecked: Boolean)
    public abstract fun onPageChanged(position: Int, isLastPage: Boolean)
    public abstract fun onActivateClicked()
    public abstract fun onBottomSheetExpanded()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Evaluated before onCreateView, from the accessibility and font-scale settings at
        // creation time, and not rechecked while the fragment lives.
        activationLayoutType = requireContext().toLayoutType()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = when (activationLayoutType) {
            ActivationLayoutType.Accessibility -> R.layout.activation_fragment_accessibility
            ActivationLayoutType.Default -> R.layout.activation_fragment
        }
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pagerView = view.findViewById(R.id.activation_pager_view)
        // The abstract pager content is read here, so a subclass must be able to supply it by
        // onViewCreated.
        pagerView.setContent(activationPagerContent)
        pagerView.setListener(this, object : ActivationPagerView.Listener {
            override fun onPageChanged(position: Int, isLastPage: Boolean) {
                this@ActivationFragment.onPageChanged(position, isLastPage)
            }
        })

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(fragmentResources.title)
        toolbar.setNavigationOnClickListener {
            // Finishes the whole host activity, not just this fragment.
            requireActivity().finish()
        }

        // Listeners are registered with the fragment itself as lifecycle owner, not with its view
        // lifecycle.
        bottomSheetHeaderView = onCreateBottomSheetHeaderView()
        bottomSheetHeaderView.setListener(this, bottomSheetHeaderListener)

        // A new content view is requested on each view creation. It is added either to the bottom
        // sheet's scroll view or to the accessibility content container.
        bottomSheetContentView = onCreateBottomSheetContentView()

        when (activationLayoutType) {
            ActivationLayoutType.Accessibility -> setupAccessibilityLayout(view)
            ActivationLayoutType.Default -> setupDefaultLayout(view)
        }
    }

    private fun setupAccessibilityLayout(view: View) {
        view.findViewById<ViewGroup>(R.id.activation_header_container).addView(bottomSheetHeaderView)
        view.findViewById<ViewGroup>(R.id.activation_content_container).addView(bottomSheetContentView)

        val scrollView = view.findViewById<ViewGroup>(R.id.activation_scrollview)

        // Posting waits for layout, so the scroll view's height is measured. With a 1800 px scroll
        // view and a 200 px header, the pager gets 1600 px, so the pager plus the header fill
        // exactly one scroll view height.
        scrollView.post {
            val headerHeight = resources.getDimensionPixelSize(R.dimen.qrc_activation_header_height)
            val layoutParams = pagerView.layoutParams
            layoutParams.height = scrollView.height - headerHeight
            pagerView.layoutParams = layoutParams
        }
    }

    private fun setupDefaultLayout(view: View) {
        bottomSheetView = view.findViewById(R.id.activation_bottom_sheet)
        bottomSheetView?.setListener(this, bottomSheetViewListener)
        bottomSheetView?.setHeaderView(bottomSheetHeaderView)
        bottomSheetView?.setContentView(bottomSheetContentView)

        val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.bottom_sheet_bounce)
        // The overshoot tension of 2.5 makes the sheet's entry animation pass its end point and
        // settle back.
        anim.interpolator = OvershootInterpolator(2.5f)

        bottomSheetView?.startAnimation(anim)
    }

    private val bottomSheetHeaderListener = object : ActivationBottomSheetHeaderView.Listener {
        override fun onActivateClicked() {
            // The subclass's onActivateClicked runs only if the requirements screen reports
            // success.
            onRequestLocationPermission {
                this@ActivationFragment.onActivateClicked()
            }
        }

        override fun onEnableSwitchChanged(enabled: Boolean) {
            this@ActivationFragment.onSwitchChanged(enabled)
        }
    }

    private val bottomSheetViewListener = object : ActivationBottomSheetView.Listener {
        override fun onBottomSheetExpanded() {
            this@ActivationFragment.onBottomSheetExpanded()
        }
    }

    /**
     * Sets activated screen.
     *
     * @param enabled enabled state shown on the activated screen.
     */
    public fun onActivated(enabled: Boolean) {
        val state = ScreenState.Activated(enabled)
        bottomSheetHeaderView.setScreenState(state)

        // The activated announcement is spoken only when the previous state was Activating.
        // Repeated or direct Activated updates just refresh the header.
        if (bottomSheetLastState is ScreenState.Activating) {
            // Posting lets the header apply the new state before focus moves to it.
            bottomSheetHeaderView.post {
                bottomSheetHeaderView.requestAccessibilityFocus(getString(fragmentResources.activatedAnnouncement), true)
            }
        }
        bottomSheetLastState = state
    }

    /**
     * Sets activating screen
     *
     * @param subtitleStep current activation step.
     */
    public fun onActivating(subtitleStep: Int) {
        val state = ScreenState.Activating(subtitleStep)
        bottomSheetHeaderView.setScreenState(state)

        // Focus moves to the header, without an announcement text, only when activation starts
        // from NotActivated.
        if (bottomSheetLastState is ScreenState.NotActivated) {
            bottomSheetHeaderView.post {
                bottomSheetHeaderView.requestAccessibilityFocus(null, true)
            }
        }
        bottomSheetLastState = state
    }

    /**
     * Sets not activated screen.
     *
     * @param error reason from [QrcActivationFailureReason] that indicates why activation failed.
     */
    public fun onNotActivated(error: QrcActivationFailureReason?) {
        val state = ScreenState.NotActivated(error)
        bottomSheetHeaderView.setScreenState(state)
        bottomSheetLastState = state
    }

    /**
     * A null intent is ignored.
     */
    public fun onOpenLink(intent: Intent?) {
        if (null != intent) {
            startActivity(intent)
        }
    }

    /**
     * Shows a RequirementsFragment for location permission, location system feature and
     * payment-scope authentication, and runs onSuccess when it reports success.
     */
    private fun onRequestLocationPermission(onSuccess: () -> Unit) {
        val fragmentManager = parentFragmentManager

        val requirementsTag = RequirementsFragment::class.java.name
        val fragment = RequirementsFragment.Builder()
            .requirement(Prerequisite.Permission.Location)
            .requirement(Prerequisite.SystemFeature.Location)
            .requirement(Prerequisite.Authentication.Granted(Scope.Payment))
            .build()

        // Keyed by this string and bound to this fragment's lifecycle. Registering again for the
        // same key replaces the earlier listener, so repeated activate clicks keep only the latest
        // onSuccess.
        fragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this
        ) { _, bundle ->
            val result = bundle.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0)

            // Removes the requirements screen by popping the back-stack entry added below, but
            // only if a fragment with that tag is still present.
            fragmentManager.findFragmentByTag(requirementsTag)?.apply { fragmentManager.popBackStackImmediate() }

            // Result code 1 means the requirements were granted
            if (result == 1) {
                onSuccess()
            }
        }

        // The requirements screen is placed over the whole activity content and added to the back
        // stack, so the back button can also dismiss it without a result.
        fragmentManager
            .beginTransaction()
            .add(android.R.id.content, fragment, requirementsTag)
            .addToBackStack(null)
            .commit()
    }

    private fun onCreateBottomSheetHeaderView(): ActivationBottomSheetHeaderView {
        // The header is built from the same fragmentResources that supply the toolbar title and
        // the activated announcement.
        return ActivationBottomSheetHeaderView.create(requireContext(), fragmentResources)
    }
}
