/*
 * Drives a tipping settings screen from an activity-scoped view model. It sends one Start intent,
 * then observes the state LiveData and shows or hides the progress, error, content and switch
 * views for each state. Every user toggle goes through one shared listener that turns the control
 * and its checked value into a view intent. Ticking a tipping style shows a navigation row, which
 * asks the parent V3TippingSettingsFragment to replace this screen with a custom-amount or
 * predefined-options fragment. A second observer caches style images once and then removes itself.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControl
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.State
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.State.Loading
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.State.TippingAvailable
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.State.TippingDisabled
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.State.TippingEnabled
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.State.TippingUnavailable
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent.DisableRefundTipping
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent.DisableTipping
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent.EnableRefundTipping
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent.EnableTipping
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent.SelectCustomTipAmount
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent.SelectPredefinedTipping
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent.Start
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

internal class V3TippingSelectionFragment : Fragment() {
    /**
     * Scoped to the activity, so fragments that replace this one in the same activity share this
     * view model and its state.
     */
    private val viewModel: V3TippingSelectionViewModel by activityViewModels()
    private lateinit var content: Group
    private lateinit var errorPlaceholder: ConstraintLayout
    private lateinit var acceptText: TextView
    private lateinit var accept: SwitchComponent
    private lateinit var progress: ProgressBar
    private lateinit var image: ImageView
    private lateinit var customTip: RadiobuttonComponent
    private lateinit var predefinedTip: RadiobuttonComponent
    private lateinit var customTipNavView: FrameLayout
    private lateinit var predefinedTipNavView: FrameLayout
    private lateinit var refundTippingSwitch: SwitchComponent
    /**
     * Stays null until onAttach runs; the caching call uses a safe call, so a null repository
     * skips caching instead of failing.
     */
    private var settingsImageRepository: V3TippingSettingsImageRepository? = null

    /**
     * Reads false when there are no arguments or the key is missing, so only newInstance(true)
     * turns the refund toggle on.
     */
    private val shouldShowRefundToggle: Boolean
        get() = arguments?.getBoolean(KEY_ARG_SHOW_REFUND_TIPPING_TOGGLE) ?: false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        settingsImageRepository = V3TippingSettingsImageRepository.create(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_v3_tipping_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? V3TippingSettingsFragment)?.apply {
            // Runs only when the parent is V3TippingSettingsFragment; under any other parent the
            // safe cast yields null and the toolbar is left as it is.
            setToolbarTitle(
                R.string.touch_settings_tipping_activity_title,
                R.string.card_reader_datecs_V3,
            )
            resetAccessibilityFocus()
        }

        content = view.findViewById(R.id.tipping_content)
        errorPlaceholder = view.findViewById(R.id.tipping_settings_error_ph)
        acceptText = view.findViewById(R.id.tipping_accept_text)
        accept = view.findViewById(R.id.tipping_accept)
        progress = view.findViewById(R.id.tipping_progress)
        image = view.findViewById(R.id.tipping_image)
        customTip = view.findViewById(R.id.tipping_custom_tip_switch)
        predefinedTip = view.findViewById(R.id.tipping_pre_defined_tip_switch)
        customTipNavView = view.findViewById(R.id.tipping_custom_tip_nav_container)
        predefinedTipNavView = view.findViewById(R.id.tipping_pre_defined_tip_nav_container)
        refundTippingSwitch = view.findViewById(R.id.refund_tipping_switch)

        val tippingSelection = view.findViewById<Group>(R.id.tipping_selection)
        // Typed as nullable so a layout without the refund container still works; both later uses
        // go through safe calls.
        val refundTippingSelection = view.findViewById<Group?>(R.id.refund_tipping_container)

        // Sent each time the view is created, so every new view asks the view model to start with
        // the refund flag from the arguments.
        viewModel.intent(Start(shouldShowRefundToggle))

        // Tied to viewLifecycleOwner, so the observer is dropped with the view and is not added
        // twice after the view is recreated. Every state first updates progress, error, content
        // and the stored argument, then applies the branch for its state.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            updateProgress(state)
            updateErrorPlaceholder(state)
            updateContent(state)
            // Runs before the branch below, so on a TippingUnavailable state it records the accept
            // switch's enabled flag as it was before setSwitchEnabled(false).
            updateTippingEnabledArg()

            if (state == Loading) {
                // Nothing else to update while loading
            } else if (state == TippingUnavailable) {
                accept.setSwitchEnabled(false)
            } else if (state is TippingDisabled) {
                accept.setChecked(false)
                tippingSelection.isVisible = false
                refundTippingSelection?.isVisible = false
            } else if (state is TippingEnabled) {
                accept.setChecked(true)
                tippingSelection.isVisible = true
                // The refund row appears only when the enabled state reports refund as available,
                // even though the main selection group is shown.
                refundTippingSelection?.isVisible = state.isRefundAvailable
                // Must run before updateNavigation, because updateNavigation decides which row to
                // show from the isChecked values set here.
                updateSwitches(state)
                updateNavigation(state)
            }
        }

        accept.addOnCheckedChangeListener(onCheckedChangeListener)
        // The label toggles the switch itself, so a tap on the text reaches the same listener and
        // sends the same intent as a tap on the switch.
        acceptText.setOnClickListener { accept.toggle() }
        customTip.addOnCheckedChangeListener(onCheckedChangeListener)
        customTip.setHintText(getString(R.string.v3_settings_tipping_style_custom_tip_subtitle))
        predefinedTip.addOnCheckedChangeListener(onCheckedChangeListener)
        predefinedTip.setHintText(getString(R.string.v3_settings_tipping_style_predefined_subtitle))
        refundTippingSwitch.addOnCheckedChangeListener(onCheckedChangeListener)

        cacheTippingImages()
    }

    /**
     * This property is set when the fragment is constructed, so it is ready by the time
     * onViewCreated registers it. The when compares buttonView with the views bound in
     * onViewCreated.
     */
    private val onCheckedChangeListener = SelectControl.OnCheckedChangeListener { buttonView, isChecked ->
        when (buttonView) {
            accept -> {
                viewModel.intent(if (isChecked) EnableTipping else DisableTipping)
            }

            customTip -> {
                // Only the check event sends an intent; unchecking one radio is ignored, because
                // checking the other radio carries the new choice.
                if (isChecked) {
                    viewModel.intent(SelectCustomTipAmount)
                }
            }

            predefinedTip -> {
                if (isChecked) {
                    viewModel.intent(SelectPredefinedTipping)
                }
            }

            refundTippingSwitch -> {
                viewModel.intent(
                    if (isChecked) {
                        EnableRefundTipping
                    } else {
                        DisableRefundTipping
                    },
                )
            }
        }
    }

    /**
     * Kept on the fragment rather than the view, so caching happens at most once per fragment
     * instance, even if the view is recreated.
     */
    private var cacheTippingImages = true

    // Caches images once, for the first available style with hex code 0 or 1
    private fun cacheTippingImages() {
        if (!cacheTippingImages) {
            return
        }

        viewModel.state.observe(
            viewLifecycleOwner,
            object : Observer<State> {
                override fun onChanged(value: State) {
                    if (value is TippingAvailable) {
                        // Returning here without removing the observer keeps it attached, so a
                        // later state with a matching style can still trigger caching.
                        val style = value.availableStyles.firstOrNull {
                            it.hexCode == 0
                                || it.hexCode == 1
                        } ?: return
                        settingsImageRepository?.cacheImages(style)
                        // Removing itself from inside onChanged makes the observer one-shot; the
                        // flag then stops later onViewCreated calls from adding a new one.
                        viewModel.state.removeObserver(this)
                        cacheTippingImages = false
                    }
                }
            },
        )
    }

    /**
     * Both Total and Extra count as custom amount. For example, a selected Extra style checks
     * customTip and unchecks predefinedTip.
     */
    private fun isCustomAmountTipping(type: GratuityRequestType) = type is GratuityRequestType.Total
        || type is GratuityRequestType.Extra

    private fun isPredefinedOptionsTipping(type: GratuityRequestType) = type is GratuityRequestType.Percent

    private fun openCustomTipSettings(state: TippingEnabled) {
        val host = parentFragment as? V3TippingSettingsFragment
        val selectedStyle = state.selectedStyle
        // Passes the accept switch's enabled flag and the selected style's hex code into the new
        // fragment.
        host?.replaceFragment(
            V3TippingCustomAmountFragment.newInstance(accept.isEnabled, selectedStyle.hexCode),
            V3TippingCustomAmountFragment.TAG,
        )
    }

    private fun openPredefinedOptionsSettings(state: TippingEnabled) {
        val host = parentFragment as? V3TippingSettingsFragment
        // The cast holds on this path, since the predefined row is clickable only when
        // predefinedTip is checked, and updateSwitches checks it only for a Percent style.
        val selectedStyle = state.selectedStyle as GratuityRequestType.Percent
        val percentages = selectedStyle.options
        val fragment = V3TippingPredefinedOptionsFragment.newInstance(
            accept.isEnabled,
            percentages,
            state.currency,
            state.maxPercentage,
        )
        host?.replaceFragment(fragment, V3TippingPredefinedOptionsFragment.TAG)
    }

    /**
     * Reports the style label with the reader model fixed to DatecsV3.
     */
    private fun reportSelectedStyleClicked(style: String) {
        InternalDependencyHolder.instance.analyticsReporter.report(
            Event.ClickedSelectedStyle(
                style,
                ReaderModel.DatecsV3,
            ),
        )
    }

    private fun updateContent(state: State) {
        // isInvisible keeps the views' layout space, so the screen does not shift between states.
        content.isInvisible = !state.isTippingAvailable
    }

    private fun updateErrorPlaceholder(state: State) {
        // The placeholder is shown only for TippingUnavailable and is hidden for every other
        // state.
        errorPlaceholder.isInvisible = state != TippingUnavailable
    }

    private fun updateNavigation(state: TippingEnabled) {
        // The click listener is set again on every enabled state, so it holds the latest state
        // rather than the one from the first emission.
        if (customTip.isChecked) {
            customTipNavView.isVisible = true
            customTipNavView.setOnClickListener {
                reportSelectedStyleClicked("Custom")
                openCustomTipSettings(state)
            }
        } else {
            customTipNavView.isVisible = false
            customTipNavView.setOnClickListener(null)
            // Also clears any click listener on the radio itself, not just on its navigation row.
            customTip.setOnClickListener(null)
        }

        if (predefinedTip.isChecked) {
            predefinedTipNavView.isVisible = true
            predefinedTipNavView.setOnClickListener {
                reportSelectedStyleClicked("Predefined")
                openPredefinedOptionsSettings(state)
            }
        } else {
            predefinedTipNavView.isVisible = false
            predefinedTipNavView.setOnClickListener(null)
            predefinedTip.setOnClickListener(null)
        }
    }

    private fun updateProgress(state: State) {
        // Only Loading shows the spinner; any other state hides it while keeping its space.
        progress.isInvisible = state != State.Loading
    }

    private fun updateSwitches(state: TippingEnabled) {
        // A radio is enabled only if some available style belongs to its group. For example,
        // available styles [Percent] disable customTip and enable predefinedTip.
        customTip.isEnabled = state.availableStyles.any { isCustomAmountTipping(it) }
        customTip.isChecked = isCustomAmountTipping(state.selectedStyle)
        predefinedTip.isEnabled = state.availableStyles.any { isPredefinedOptionsTipping(it) }
        predefinedTip.isChecked = isPredefinedOptionsTipping(state.selectedStyle)
        refundTippingSwitch.isChecked = state.isRefundEnabled
    }

    private fun updateTippingEnabledArg() {
        // Overwritten on every state emission, so the fragment's own arguments always hold the
        // last seen enabled flag.
        arguments?.putBoolean("TippingSettings.TippingEnabled.Key", accept.isEnabled)
    }

    companion object {
        private const val KEY_ARG_SHOW_REFUND_TIPPING_TOGGLE = "V3TippingSettings.RefundTip.toggle"

        /**
         * Stores the refund-toggle flag in the arguments bundle, which is where
         * shouldShowRefundToggle reads it.
         */
        fun newInstance(shouldShowRefundToggle: Boolean): V3TippingSelectionFragment = V3TippingSelectionFragment().apply {
            arguments = bundleOf(KEY_ARG_SHOW_REFUND_TIPPING_TOGGLE to shouldShowRefundToggle)
        }
    }
}
