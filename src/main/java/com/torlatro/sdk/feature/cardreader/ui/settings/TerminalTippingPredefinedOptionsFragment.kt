/*
 * Shows the three predefined tip options in the card-reader tipping settings, using values passed
 * in the fragment's argument bundle. Those arguments are read lazily and seed a view model that is
 * shared with the hosting activity. The views are drawn once from the arguments, then redrawn each
 * time the view model publishes an Updated state. Tapping the edit icon sends StartEdit, and an
 * EditPredefinedOptions state opens a modal bottom sheet. Create the fragment through newInstance,
 * because the options and currency properties throw when their arguments are missing.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.Currency

internal class TerminalTippingPredefinedOptionsFragment : Fragment() {

    private var selectionBottomSheet: TerminalTippingSettingsModalFragment? = null

    /**
     * Throws if the list is missing or empty. It is first read no later than onViewCreated.
     */
    private val initialOptions by lazy {
        arguments?.getIntegerArrayList(OPTIONS_KEY)?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Empty options list")
    }

    private val currency by lazy {
        arguments?.getSerializable(CURRENCY_KEY) as? Currency
            ?: throw IllegalArgumentException("Unknown currency")
    }

    /**
     * getInt returns 0 when the key is absent, so this only throws when the whole bundle is null.
     */
    private val maxPercentage by lazy {
        arguments?.getInt(MAX_PERCENTAGE_KEY)
            ?: throw IllegalArgumentException("Unknown max percentage")
    }

    /**
     * The PERCENT fallback applies only when arguments is null. A missing key yields ordinal 0,
     * which is still passed to modeByOrdinal.
     */
    private val initialEditMode by lazy {
        arguments?.getInt(EDIT_MODE_KEY)?.let { index ->
            TerminalTippingPredefinedOptionsViewModel.EditMode.modeByOrdinal(index)
        } ?: TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT
    }

    /**
     * The view model is scoped to the activity, so this factory runs only if the activity has no
     * instance yet. A recreated fragment keeps the existing view model state instead of its own
     * arguments.
     */
    private val viewModel: TerminalTippingPredefinedOptionsViewModel by activityViewModels {
        TerminalTippingPredefinedOptionsViewModel.Factory(initialOptions, currency, maxPercentage, initialEditMode)
    }

    private lateinit var optionViews: List<TerminalTippingPredefinedOptionView>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_terminal_tipping_predefined_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title and accessibility focus are updated only when the parent is a
        // TerminalTippingSettingsFragment. Under any other parent both steps are skipped.
        val parent = parentFragment as? TerminalTippingSettingsFragment
        parent?.setTitle(R.string.in_app_tipping_predefined_tip)
        parent?.resetAccessibilityFocus()
        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_edit).setOnClickListener {
            viewModel.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
        }
        // The order of this list decides which option index each view shows.
        optionViews = listOf(
            view.findViewById(R.id.tipping_pre_defined_option_1),
            view.findViewById(R.id.tipping_pre_defined_option_2),
            view.findViewById(R.id.tipping_pre_defined_option_3),
        )
        // Draws the argument values immediately, before the observer delivers any state.
        updateOptionViews(initialOptions, currency, initialEditMode)
        // Updated drops null options before binding, so a null shifts the later options onto
        // earlier views.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TerminalTippingPredefinedOptionsViewModel.State.Updated -> updateOptionViews(state.options.filterNotNull(), state.currency, state.editMode)
                is TerminalTippingPredefinedOptionsViewModel.State.EditPredefinedOptions -> {
                    // Avoid stacking a second bottom sheet while one is already shown
                    if (selectionBottomSheet?.isVisible == true) return@observe
                    selectionBottomSheet = TerminalTippingSettingsModalFragment()
                    selectionBottomSheet?.show(childFragmentManager, TerminalTippingSettingsModalFragment.TAG)
                }
            }
        }
    }

    private fun updateOptionViews(options: List<Int>, currency: Currency, editMode: TerminalTippingPredefinedOptionsViewModel.EditMode) {
        // zip stops at the shorter list. With two options the third view keeps its previous
        // content, and any options beyond three are ignored.
        optionViews.zip(options).forEachIndexed { index, (view, option) ->
            val indexForAccessibility = index + 1
            view.bind(indexForAccessibility, option, editMode, currency)
            // The spoken position is 1-based, so the option at index 0 is announced as option 1.
            view.contentDescription = getString(R.string.touch_settings_tipping_predefined_option_content_desc, indexForAccessibility, option)
        }
    }
    
    companion object {
        val TAG = "TerminalTippingPredefinedOptionsFragment"
        private const val OPTIONS_KEY = "TerminalTippingPredefinedOptionsFragment.Options.Key"
        private const val CURRENCY_KEY = "TerminalTippingPredefinedOptionsFragment.Currency.Key"
        private const val MAX_PERCENTAGE_KEY = "TerminalTippingPredefinedOptionsFragment.MaxPercentage.Key"
        private const val EDIT_MODE_KEY = "TerminalTippingPredefinedOptionsFragment.EditMode.Key"

        fun newInstance(isTippingEnabled: Boolean, options: List<Int>, currency: Currency, maxPercentage: Int, editModeOrdinal: Int = TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT.ordinal) = TerminalTippingPredefinedOptionsFragment().also {
            it.arguments = Bundle().apply {
                // This fragment never reads this key back.
                putBoolean("TippingSettings.TippingEnabled.Key", isTippingEnabled)
                putIntegerArrayList(OPTIONS_KEY, ArrayList(options))
                putSerializable(CURRENCY_KEY, currency)
                putInt(MAX_PERCENTAGE_KEY, maxPercentage)
                // Only the ordinal is stored here; initialEditMode converts it back to a mode.
                putInt(EDIT_MODE_KEY, editModeOrdinal)
            }
        }
    }
}
