/*
 * Drives the screen shown while a card reader bonds. It observes the activity-shared view model's
 * state and animates between the connecting, finalizing and stop-advertising view groups. When
 * entering from a screen other than DirectPairScanningFragment, a shared-element enter animation
 * plays first. Any state change that arrives during that animation is stored and replayed by the
 * transition listener once the animation ends or is cancelled. Each handled state also names the
 * reader image and background after the device address, records those names, and then starts the
 * postponed enter transition.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

class BondingFragment : Fragment(), TransitionController {
    companion object {
        fun newInstance(): Fragment = BondingFragment()
    }

    /**
     * activityViewModels scopes the view model to the hosting activity, so this fragment reads the
     * same state and sends intents to the same instance as its activity.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Filled by prepareSharedElementTransition; being a set, repeated states for the same address
     * add no duplicate names.
     */
    override val sharedElementTags: MutableSet<String> = mutableSetOf()

    /**
     * Both end and cancel replay the stored change, so a cancelled enter animation does not leave
     * the latest state unapplied.
     */
    private val postponedTransitionListener: TransitionListenerAdapter =
        object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                performPostponedTransition()
            }

            override fun onTransitionCancel(transition: Transition) {
                super.onTransitionCancel(transition)
                performPostponedTransition()
            }

            private fun performPostponedTransition() {
                animatedBackground.visibility = View.INVISIBLE
                postponedTransition?.invoke()
                // Clearing the lambda and the flag makes the stored change run once and lets later
                // states apply immediately.
                postponedTransition = null
                isTransitionPostponed = false
            }
        }

    /**
     * True from onSetupEnterTransition (for non-direct origins) until the shared-element enter
     * transition ends or is cancelled.
     */
    private var isTransitionPostponed = false
    /**
     * Holds only the newest deferred change; a later state overwrites an earlier one, so only the
     * final state is animated after the enter animation.
     */
    private var postponedTransition: (() -> Unit)? = null

    private lateinit var connectingTransition: Transition
    private lateinit var finalizingTransition: Transition
    private lateinit var finalizingReverseTransition: Transition
    private lateinit var stopAdvertiseTransition: Transition
    private lateinit var contentRoot: ConstraintLayout
    private lateinit var readerImage: ImageView
    private lateinit var connectingGroup: Group
    private lateinit var finalizingGroup: Group
    private lateinit var stopAdvertiseGroup: Group
    private lateinit var doneButton: Button
    private lateinit var animatedBackground: View
    private lateinit var toolbar: Toolbar

    /**
     * Other states are ignored here, leaving the groups as they were.
     */
    private val observer = Observer<State> {
        when (it) {
            is State.Bonding -> onBonding(it)
            is State.FinalizingBonding -> onFinalizingBonding(it)
            is State.AdvertisingStopNeeded -> onAdvertisingStopNeeded(it)
            else -> Unit
        }
    }

    private fun onAdvertisingStopNeeded(state: State.AdvertisingStopNeeded) {
        // Deferring keeps the inner group animation from starting while the shared-element enter
        // animation is still moving views.
        if (isTransitionPostponed) {
            postponedTransition = { performAdvertisingStopNeededTransition() }
        } else {
            performAdvertisingStopNeededTransition()
        }

        // Runs even when the visual change is deferred, because the enter transition waits for the
        // image and transition names set here.
        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun onBonding(state: State.Bonding) {
        if (isTransitionPostponed) {
            postponedTransition = { performBondingTransition() }
        } else {
            performBondingTransition()
        }

        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun onFinalizingBonding(state: State.FinalizingBonding) {
        // A deferred finalizing state uses the reverse animation; an immediate one uses the
        // forward animation.
        if (isTransitionPostponed) {
            postponedTransition = { performFinalizingBondingTransition(reverse = true) }
        } else {
            performFinalizingBondingTransition(reverse = false)
        }

        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun performAdvertisingStopNeededTransition() {
        // Ending running transitions first makes the new one start from the previous animation's
        // end state rather than from mid-animation.
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, stopAdvertiseTransition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.VISIBLE
        // Done is enabled only in the stop-advertising state; the bonding and finalizing paths
        // disable it.
        doneButton.isEnabled = true
        // Speaks the new status through the accessibility manager, since the visibility change
        // alone is not announced.
        announceText(
            requireContext().getAccessibilityManager(),
            getString(R.string.pairing_reconnect_already_paired_title)
        )
        updateGroups()
    }

    private fun performBondingTransition() {
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, connectingTransition)
        connectingGroup.visibility = View.VISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        announceText(
            requireContext().getAccessibilityManager(),
            getString(R.string.pairing_bonding_connecting)
        )
        updateGroups()
    }

    private fun performFinalizingBondingTransition(reverse: Boolean) {
        // Example: reverse = true selects finalizingReverseTransition, reverse = false selects
        // finalizingTransition.
        val transition = if (reverse) finalizingReverseTransition else finalizingTransition
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, transition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.VISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        announceText(
            requireContext().getAccessibilityManager(),
            getString(R.string.pairing_bonding_pairing_code_confirmed_title)
        )
        updateGroups()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pairing_fragment_bonding, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inner transitions are inflated once per fragment instance; the !! throws at creation if
        // a resource inflates to null.
        val transitions = TransitionInflater.from(requireContext())
        connectingTransition =
            transitions.inflateTransition(R.transition.pairing_bonding_inner_connecting_animation)!!
        finalizingTransition =
            transitions.inflateTransition(R.transition.pairing_bonding_inner_finalizing_animation)!!
        finalizingReverseTransition =
            transitions.inflateTransition(R.transition.pairing_bonding_inner_finalizing_reverse_animation)!!
        stopAdvertiseTransition =
            transitions.inflateTransition(R.transition.pairing_bonding_inner_stop_advertise_animation)!!
        // Assigned without !!, so a null inflation result just leaves no exit animation.
        exitTransition = transitions.inflateTransition(R.transition.pairing_bonding_exit_animation)
    }

    override fun onSetupEnterTransition(origin: Class<out Fragment>) {
        super.onSetupEnterTransition(origin)

        // From DirectPairScanningFragment no shared-element transition is set and
        // isTransitionPostponed stays false, so states apply at once.
        if (origin == DirectPairScanningFragment::class.java) {
            /* nothing to do */
        } else {
            val transitions = TransitionInflater.from(requireContext())
            // ScanningFragment gets one enter animation; every other non-direct origin gets the
            // code-entry variant.
            if (origin == ScanningFragment::class.java) {
                sharedElementEnterTransition =
                    transitions.inflateTransition(R.transition.pairing_bonding_enter_shared_animation)!!
                        .addListener(postponedTransitionListener)
            } else {
                sharedElementEnterTransition =
                    transitions.inflateTransition(R.transition.pairing_bonding_code_enter_shared_animation)!!
                        .addListener(postponedTransitionListener)
            }
            // Set here so that states observed before the enter animation finishes are deferred
            // instead of animated over it.
            isTransitionPostponed = true
        }
    }

    override fun onSetupExitTransition(destination: Class<out Fragment>) {
        super.onSetupExitTransition(destination)
        // Hides the background before leaving, as is also done when the enter animation settles.
        animatedBackground.visibility = View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Waits at most one second for prepareSharedElementTransition to start the enter
        // transition; after that the fragment library starts it anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        contentRoot = view.findViewById(R.id.pairing_bonding_content)
        readerImage = view.findViewById(R.id.pairing_bonding_reader_image)
        connectingGroup = view.findViewById(R.id.pairing_bonding_connecting_group)
        finalizingGroup = view.findViewById(R.id.pairing_bonding_finalizing_group)
        stopAdvertiseGroup = view.findViewById(R.id.pairing_bonding_stop_advertise_group)
        doneButton = view.findViewById(R.id.pairing_bonding_stop_advertise_button)
        animatedBackground = view.findViewById(R.id.pairing_bonding_animated_background)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // All groups start hidden, so nothing is shown until the first bonding-related state
        // arrives.
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.setOnClickListener { viewModel.intent(ViewIntent.Continue) }
        // Observation starts last so every lateinit view is bound before a handler touches it;
        // viewLifecycleOwner stops delivery once the view is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    private fun prepareSharedElementTransition(
        address: String,
        readerModel: ReaderModel,
        readerColor: ReaderColor,
    ) {
        val resources = readerModel.toReaderResources(readerColor)

        // Example: address "X" yields "readerImage-X" and "readerItemContainer-X"; shared elements
        // pair only when the other screen uses the same names.
        val readerImageName = "readerImage-$address"
        val readerItemContainerName = "readerItemContainer-$address"
        ViewCompat.setTransitionName(readerImage, readerImageName)
        ViewCompat.setTransitionName(animatedBackground, readerItemContainerName)
        sharedElementTags.add(readerImageName)
        sharedElementTags.add(readerItemContainerName)

        toolbar.setTitle(resources.textModelName)

        readerImage.setImageResource(resources.image)
        // Posting defers the start until the image view has processed the new resource on the next
        // frame, so the transition captures the updated image.
        readerImage.post { startPostponedEnterTransition() }
    }

    /**
     * Group.updatePreLayout pushes each group's visibility to its referenced views before layout,
     * so the views match the visibility just assigned.
     */
    private fun updateGroups() {
        connectingGroup.updatePreLayout(contentRoot)
        finalizingGroup.updatePreLayout(contentRoot)
        stopAdvertiseGroup.updatePreLayout(contentRoot)
    }
}
