/*
 * Renders the terminal tipping settings screen from the activity-scoped view model's State and
 * sends the user's switch changes back as view intents. Each state emission runs the same steps in
 * order: progress, error placeholder, content visibility, storing the accept switch's enabled flag
 * in the arguments, and then a branch per state. The accept switch and both radio buttons share
 * one checked-change listener, which maps them to EnableTipping, DisableTipping,
 * SelectCustomTipAmount or SelectPredefinedTipping. In the enabled state, only the checked style's
 * nav container gets a click listener, which asks the parent settings fragment to swap in a custom
 * amount or predefined options screen.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControl
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.State
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total

internal class TerminalTippingSelectionFragment : Fragment() {

    /**
     * activityViewModels scopes the view model to the activity, so other fragments of that
     * activity get the same instance.
     */
    private val viewModel by activityViewModels<TerminalTippingSelectionViewModel>()

    private lateinit var content: Group
    private lateinit var errorPlaceholder: ConstraintLayout
    private lateinit var accept: SwitchComponent
    private lateinit var acceptText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var image: ImageView
    private lateinit var customTip: RadiobuttonComponent
    private lateinit var predefinedTip: RadiobuttonComponent
    private lateinit var customTipNavView: FrameLayout
    private lateinit var predefinedTipNavView: FrameLayout

    /**
     * The source view is matched by identity. Unchecking a radio button sends no intent, while the
     * accept switch sends an intent for both states.
     */
    private val onCheckedChangeListener = SelectControl.OnCheckedChangeListener { view, state ->
        when (view) {
            accept -> if (state) viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.EnableTipping)
            else viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.DisableTipping)
            customTip -> if (state) viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.SelectCustomTipAmount)
            predefinedTip -> if (state) viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.SelectPredefinedTipping)
        }
    }

    // Picks the image from the first style that is not a percentage one
    @DrawableRes
    private fun List<GratuityRequestType>.getCustomAmountImage(): Int {
        // Example: [Percent, Extra] picks Extra and its image. [Total, Extra] picks Total.
        // [Percent] alone finds nothing, so it falls to the total image.
        return when (firstOrNull { it !is Percent }) {
            is Extra -> R.drawable.activation_touch_in_app_tipping_extra
            else -> R.drawable.activation_touch_in_app_tipping_total
        }
    }

    /**
     * Total and Extra both count as custom amount styles, and only Percent counts as predefined,
     * so each style falls in exactly one group.
     */
    private val GratuityRequestType.isCustomAmountTipping
        get() = this is Total || this is Extra

    private val GratuityRequestType.isPredefinedOptionsTipping
        get() = this is Percent

    private fun reportSelectedStyleClicked(style: String) {
        // The reader model in the event is fixed here and does not come from state.
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ClickedSelectedStyle(style, ReaderModel.DatecsTouchV1))
    }

    private fun updateContent(state: State) {
        // isInvisible hides the content but keeps its layout space.
        content.isInvisible = !state.isTippingAvailable
    }

    private fun updateErrorPlaceholder(state: State) {
        // The placeholder shows only for TippingUnavailable and stays hidden in every other state,
        // including Loading.
        errorPlaceholder.isInvisible = state != State.TippingUnavailable
    }

    private fun updateNavigation(state: State.TippingEnabled) {
        // The listener captures the state it was built with, but it reads accept.isEnabled only
        // when clicked.
        val navClickListener = View.OnClickListener {
            reportSelectedStyleClicked("Custom")
            (parentFragment as? TerminalTippingSettingsFragment)?.replaceFragment(
                TerminalTippingCustomAmountFragment.newInstance(
                    isTippingEnabled = accept.isEnabled,
                    imgResId = state.availableStyles.getCustomAmountImage()
                ), TerminalTippingCustomAmountFragment.TAG
            )
        }

        // Runs on every TippingEnabled emission. The container of the unselected style loses its
        // listener, so only the current selection navigates.
        if (customTip.isChecked) customTipNavView.setOnClickListener(navClickListener)
        else customTipNavView.setOnClickListener(null)

        val predefinedOptionsNavClickListener = View.OnClickListener {
            reportSelectedStyleClicked("Predefined")
            (parentFragment as? TerminalTippingSettingsFragment)?.replaceFragment(
                TerminalTippingPredefinedOptionsFragment.newInstance(
                    isTippingEnabled = accept.isEnabled,
                    options = (state.selectedStyle as? Percent)?.options ?: emptyList(),
                    currency = state.currency,
                    maxPercentage = state.maxPercentage
                ), TerminalTippingPredefinedOptionsFragment.TAG
            )
        }

        if (predefinedTip.isChecked) predefinedTipNavView.setOnClickListener(predefinedOptionsNavClickListener)
        else predefinedTipNavView.setOnClickListener(null)
    }

    private fun updateProgress(state: State) {
        progress.isInvisible = state != State.Loading
    }

    private fun updateSwitches(state: State.TippingEnabled) {
        // Each radio button is enabled when any available style fits its group, and is checked
        // when the selected style does. Example: availableStyles [Percent] disables customTip and
        // enables predefinedTip.
        customTip.isEnabled = state.availableStyles.any { it.isCustomAmountTipping }
        customTip.isChecked = state.selectedStyle.isCustomAmountTipping
        predefinedTip.isEnabled = state.availableStyles.any { it.isPredefinedOptionsTipping }
        predefinedTip.isChecked = state.selectedStyle.isPredefinedOptionsTipping
    }

    private fun updateTippingEnabledArg() {
        // Written on every emission. If the fragment has no arguments bundle, nothing is stored.
        arguments?.putBoolean("TippingSettings.TippingEnabled.Key", accept.isEnabled)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terminal_tipping_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (parentFragment as? TerminalTippingSettingsFragment)?.apply {
            // If the parent is not a TerminalTippingSettingsFragment, the cast gives null and the
            // title and focus reset are skipped. The nav listeners' replaceFragment calls are
            // skipped the same way.
            setTitle(R.string.touch_settings_tipping_activity_title)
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
        // Kept as a local because only the observer below uses it to show or hide the style
        // choices.
        val tippingSelection = view.findViewById<Group>(R.id.tipping_selection)

        // The lateinit views above must be assigned before any emission reaches the update
        // methods, or accessing them throws. viewLifecycleOwner stops updates once the view is
        // destroyed.
        viewModel.state.observe(viewLifecycleOwner) {
            updateProgress(it)
            updateErrorPlaceholder(it)
            updateContent(it)
            updateTippingEnabledArg()
            // Loading and any other state get only the common updates above. Only updateSwitches
            // and updateNavigation need the enabled state's fields.
            when (it) {
                // Disables the accept switch. No branch here enables it again.
                State.TippingUnavailable -> accept.setSwitchEnabled(false)
                is State.TippingDisabled -> {
                    accept.isChecked = false
                    tippingSelection.isGone = true
                }
                is State.TippingEnabled -> {
                    accept.isChecked = true
                    tippingSelection.isVisible = true
                    updateSwitches(it)
                    updateNavigation(it)
                }
                else -> Unit
            }
        }

        // The checked state set by the observer and user toggles both reach this shared listener
        // if the component reports both.
        accept.addOnCheckedChangeListener(onCheckedChangeListener)
        // Tapping the label toggles the switch, which goes through the same listener as a direct
        // tap.
        acceptText.setOnClickListener { accept.toggle() }

        customTip.addOnCheckedChangeListener(onCheckedChangeListener)
        customTip.setHintText(getString(R.string.in_app_tipping_custom_tip_amount_description))

        predefinedTip.addOnCheckedChangeListener(onCheckedChangeListener)
        predefinedTip.setHintText(getString(R.string.in_app_tipping_predefined_tip_description))
    }
}
