/*
 * Shows three predefined tip options for the DatecsV3 reader and lets the user open an editor for
 * them. newInstance stores the inputs in the arguments bundle. The fields read them lazily and
 * pass them to an activity-scoped view model factory. The view first binds the initial options,
 * then observes the model's state. On Updated it rebinds the option rows. On EditPredefinedOptions
 * it reports validation errors and shows a modal sheet unless one is already visible. Analytics go
 * through the shared reporter, and the header image comes from a repository created in onAttach,
 * with a bundled drawable as fallback.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import kotlinx.coroutines.launch
import java.util.Currency

class V3TippingPredefinedOptionsFragment : Fragment() {

    /**
     * A null or empty list makes require throw IllegalArgumentException on first access, either
     * from updateOptionViews in onViewCreated or from the view model factory.
     */
    private val initialOptions: List<Int> by lazy {
        arguments?.getIntegerArrayList(OPTIONS_KEY).let {
            require(!it.isNullOrEmpty()) { "Empty options list" }
            it
        }
    }
    private val currency: Currency by lazy {
        @Suppress("DEPRECATION")
        (arguments?.getSerializable(CURRENCY_KEY) as? Currency) ?: throw IllegalArgumentException("Unknown currency")
    }
    private val maxPercentage: Int by lazy {
        // Bundle.getInt returns 0 for an absent key, so this throws only when arguments itself is
        // null; a missing key silently gives 0.
        arguments?.getInt(MAX_PERCENTAGE_KEY) ?: throw IllegalArgumentException("Unknown max percentage")
    }
    private val initialEditMode: V3TippingPredefinedOptionsViewModel.EditMode by lazy {
        // An absent key also reads as ordinal 0; if modeByOrdinal returns null, PERCENT is used.
        arguments?.getInt(EDIT_MODE_KEY)
            ?.let { V3TippingPredefinedOptionsViewModel.EditMode.modeByOrdinal(it) }
            ?: V3TippingPredefinedOptionsViewModel.EditMode.PERCENT
    }

    /**
     * The model lives in the activity's store, so the factory runs only when no model of this type
     * exists there yet; otherwise the existing model is reused and these arguments do not reach
     * it.
     */
    private val viewModel by activityViewModels<V3TippingPredefinedOptionsViewModel> {
        V3TippingPredefinedOptionsViewModel.Factory(initialOptions, currency, maxPercentage, initialEditMode)
    }

    /**
     * Assigned in onViewCreated before any binding; list position plus one is the option number
     * shown.
     */
    private lateinit var optionViews: List<V3TippingPredefinedOptionView>

    private var settingsImageRepository: V3TippingSettingsImageRepository? = null
    private var selectionBottomSheet: V3TippingSettingsModalFragment? = null

    private fun maybeReportEditErrors(
        editErrors: List<V3TippingPredefinedOptionsViewModel.EditError>,
        modifiedOptions: List<Int?>
    ) {
        if (editErrors.isEmpty()) {
            return
        }
        // Only entries other than NONE are sent, each with its 1-based index. For example, errors
        // [NONE, X, NONE] send one event with optionIndex 2 and totalOption modifiedOptions[1].
        // modifiedOptions must be at least as long as editErrors or the indexing throws.
        if (editErrors.any { it != V3TippingPredefinedOptionsViewModel.EditError.NONE }) {
            editErrors.forEachIndexed { i, error ->
                if (error != V3TippingPredefinedOptionsViewModel.EditError.NONE) {
                    InternalDependencyHolder.instance.analyticsReporter.report(
                        InternalAnalyticsReporter.Event.FailedEditTipValidation(
                            optionIndex = i + 1,
                            error = error.name,
                            totalOption = modifiedOptions[i],
                            readerModel = ReaderModel.DatecsV3
                        )
                    )
                }
            }
        }
    }

    private fun reportClickedEditTipOptions() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedEditTipOptions(targetReader = ReaderModel.DatecsV3)
        )
    }

    private fun reportViewedPredefinedOptions() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedPredefinedTipScreen(targetReader = ReaderModel.DatecsV3)
        )
    }

    private fun setSettingsImage(view: View) {
        val imageView = view.findViewById<ImageView>(R.id.tipping_pre_defined_image)
        // The cached bitmap is used when the repository exists and returns one; if either is null,
        // the bundled percent drawable is set instead.
        lifecycleScope.launch {
            settingsImageRepository?.getCachedImage(V3TippingSettingsImageType.Percentage)?.let {
                imageView.setImageBitmap(it)
            } ?: imageView.setImageResource(R.drawable.activation_v3_in_app_tipping_percent)
        }
    }

    private fun updateOptionViews(
        options: List<Int>,
        currency: Currency,
        editMode: V3TippingPredefinedOptionsViewModel.EditMode
    ) {
        // zip stops at the shorter list, so with three views and two options the third view keeps
        // whatever it showed before.
        optionViews.zip(options)
            .forEachIndexed { index, (optionView, option) ->
                optionView.bind(index + 1, option, editMode, currency)
                // Uses the same 1-based number as bind, so the spoken label matches the visible
                // position.
                optionView.contentDescription = getString(
                    R.string.touch_settings_tipping_predefined_option_content_desc,
                    index + 1,
                    option
                )
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A new repository is created on every attach, before onViewCreated needs it for the
        // image.
        settingsImageRepository = V3TippingSettingsImageRepository.create(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_v3_tipping_predefined_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? V3TippingSettingsFragment)
            ?.setToolbarTitle(R.string.v3_settings_tipping_style_predefined_title)
        (parentFragment as? V3TippingSettingsFragment)
            ?.resetAccessibilityFocus()

        view.findViewById<OttoListItemComponent>(R.id.tipping_pre_defined_options_title)
            .setOnClickListener {
                reportClickedEditTipOptions()
                // Editing is started only through the view model; the sheet appears later, when
                // the state observer receives EditPredefinedOptions.
                viewModel.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
            }
        optionViews = listOf(
            view.findViewById(R.id.tipping_pre_defined_option_1),
            view.findViewById(R.id.tipping_pre_defined_option_2),
            view.findViewById(R.id.tipping_pre_defined_option_3)
        )
        // Binding from the arguments happens before observing; LiveData then delivers any current
        // model state, which may overwrite these values.
        updateOptionViews(initialOptions, currency, initialEditMode)
        reportViewedPredefinedOptions()

        viewModel.state.observe(viewLifecycleOwner) {
            if (it is V3TippingPredefinedOptionsViewModel.State.Updated) {
                // filterNotNull shifts later values forward, e.g. [5, null, 15] binds 5 and 15 to
                // views 1 and 2 and leaves view 3 unchanged.
                updateOptionViews(it.options.filterNotNull(), it.currency, it.editMode)
            } else if (it is V3TippingPredefinedOptionsViewModel.State.EditPredefinedOptions) {
                maybeReportEditErrors(it.editErrors, it.modifiedOptions)
                // Keeps a repeated edit state from stacking a second sheet on top of a visible
                // one.
                if (selectionBottomSheet?.isVisible == true) return@observe
                V3TippingSettingsModalFragment()
                    .also {
                        it.show(childFragmentManager, V3TippingSettingsModalFragment.TAG)
                        selectionBottomSheet = it
                    }
            }
        }

        setSettingsImage(view)
    }

    companion object {

        private const val OPTIONS_KEY = "V3TippingPredefinedOptionsFragment.Options.Key"
        private const val CURRENCY_KEY = "V3TippingPredefinedOptionsFragment.Currency.Key"
        private const val MAX_PERCENTAGE_KEY = "V3TippingPredefinedOptionsFragment.MaxPercentage.Key"
        private const val EDIT_MODE_KEY = "V3TippingPredefinedOptionsFragment.EditMode.Key"
        /**
         * Simple class name, for callers that add this fragment by tag.
         */
        val TAG = V3TippingPredefinedOptionsFragment::class.java.simpleName

        fun newInstance(
            isTippingEnabled: Boolean,
            options: List<Int>,
            currency: Currency,
            maxPercentage: Int,
            editModeOrdinal: Int = V3TippingPredefinedOptionsViewModel.EditMode.PERCENT.ordinal
        ) = V3TippingPredefinedOptionsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("TippingSettings.TippingEnabled.Key", isTippingEnabled)
                putIntegerArrayList(OPTIONS_KEY, ArrayList(options))
                // Currency is Serializable and is read back with getSerializable in the currency
                // field.
                putSerializable(CURRENCY_KEY, currency)
                putInt(MAX_PERCENTAGE_KEY, maxPercentage)
                // The mode travels as its ordinal and is turned back into an EditMode by
                // modeByOrdinal, defaulting to PERCENT.
                putInt(EDIT_MODE_KEY, editModeOrdinal)
            }
        }
    }
}
