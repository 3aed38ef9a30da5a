/*
 * Shows the tip choice screen: the total amount, up to three preset tip buttons plus a custom
 * amount button, a skip action and an accessibility mode picker. Views are looked up in
 * onViewCreated, and only then does the fragment observe the activity-scoped TippingViewModel
 * state, so every lateinit field is set before any state handler runs. ChooseTipping state fills
 * the total and the buttons, and ShowAccessibilityModeOptions opens a bottom sheet whose callbacks
 * come back through this fragment's listener methods. Every user action is sent to the view model
 * as a ViewIntent.
 */
package com.torlatro.sdk.feature.tipping.ui

import formatting.CurrencyFormatter
import android.annotation.SuppressLint
import android.icu.text.PluralRules
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.ui.utils.CurrencyUtils
import com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.isSpeechMode
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainDimension
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.Currency
import java.util.Locale
import kotlin.math.pow
import androidx.core.view.isVisible
import com.torlatro.sdk.feature.tipping.ui.R as ResourceIds

/**
 * Also receives the accessibility bottom sheet's callbacks, because it registers itself as that
 * sheet's listener.
 */
class TippingOptionFragment : Fragment(), AccessibilityBottomSheet.AccessibilityBottomSheetListener {
    private val viewModel: TippingViewModel by activityViewModels()

    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var toolbar: Toolbar
    private lateinit var accessibilityButton: ImageButton
    private lateinit var percentagesGrid: ViewGroup
    private lateinit var tippingPresentationArea: View
    private lateinit var tippingTitle: TextView
    private lateinit var helperView: SeeingImpairedHelperView

    @SuppressLint("NewApi")
    private fun formatAmountText(tipAmount: Long, currency: Currency): CharSequence? {
        val fractionDigits = currency.defaultFractionDigits
        val largestPrime = 10
        // Ten raised to the currency's fraction digits, e.g. 2 digits gives 100, so 1250 splits
        // into major 12 and minor 50; 0 digits gives 1, so minor is always 0.
        val defaultCurrencyDigitsDivisor = largestPrime.toDouble().pow(fractionDigits).toInt()
        val major = tipAmount / defaultCurrencyDigitsDivisor
        val minor = tipAmount % defaultCurrencyDigitsDivisor

        val amountText = StringBuilder()
        val pluralRules = PluralRules.forLocale(Locale.getDefault())
        // The pair holds plural-category-to-string-resource maps, first for major units and second
        // for minor units.
        val forms = CurrencyUtils.CURRENCY_FORMS[currency] ?: return null
        // Each part is added only when it is non-zero, so a zero amount yields an empty string
        // rather than null.
        if (major > 0) {
            val majorCategory = pluralRules.select(major.toDouble())
            val majorFormId = forms.first[majorCategory] ?: return null
            amountText.append(getString(majorFormId, major.toString()))
        }
        if (minor > 0) {
            val minorCategory = pluralRules.select(minor.toDouble())
            val minorFormId = forms.second[minorCategory] ?: return null
            amountText.append(" ").append(getString(minorFormId, minor.toString()))
        }
        return amountText.toString()
    }

    private fun initPresetPercentages(
        currency: Currency,
        percentagesGrid: ViewGroup,
        presetPercentages: List<TippingViewModel.TippingOption>
    ) {
        // Buttons are paired with the first three options followed by a null that marks the custom
        // button. zip stops at the shorter sequence, so with two options the third button becomes
        // custom and the fourth is left as the layout set it. Ids with no view, or views that are
        // not PresetPercentageButton, are skipped, which moves the pairing to the next button.
        val optionsSequence = presetPercentages.asSequence()
        // At most three preset options; the remaining button offers a custom amount
        val buttonList = OPTIONS_BUTTONS_ID.asSequence()
            .mapNotNull { buttonId -> percentagesGrid.findViewById<View>(buttonId) }
            .filterIsInstance<PresetPercentageButton>()
            .zip(optionsSequence.take(3).plus(null))
        buttonList.forEach { (buttonView, option) ->
            if (option != null) {
                // The description puts the option title and the spoken amount into one string; a
                // null from formatAmountText still goes into the format arguments.
                buttonView.contentDescription = getString(
                    ResourceIds.string.speech_in_app_tipping_preset_button,
                    option.title,
                    formatAmountText(option.amount, currency)
                )
                buttonView.bindTipAmount(option, currency)
                buttonView.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.OptionSelected(option)) }
            } else {
                buttonView.contentDescription =
                    getString(ResourceIds.string.speech_in_app_tipping_custom_button)
                buttonView.bindCustomAmount()
                buttonView.setOnClickListener {
                    viewModel.intent(TippingViewModel.ViewIntent.CustomOption)
                }
            }
            // Buttons are shown only once they are bound, so a button that gets no pairing keeps
            // its layout visibility.
            buttonView.visibility = View.VISIBLE
        }
    }

    private fun onChooseTipping(state: TippingViewModel.State.ChooseTipping) {
        // The formatter is rebuilt on every ChooseTipping state, so changes to currency or default
        // locale are picked up.
        val currencyFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        val formattedAmount = currencyFormatter.format(state.amount)
        totalAmountComponent.setOttoAmount(formattedAmount)
        // The theme attribute sets the subtitle size, and the tipping dimension is the fallback
        // when the attribute is not set.
        totalAmountComponent.amountSecondaryTextViewBottom.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            requireContext().theme.obtainDimension(
                ResourceIds.attr.contrast_textsize_regular,
                resources.getDimension(ResourceIds.dimen.tipping_total_amount_subtitle)
            )
        )

        // High contrast puts the tax note below the amount, otherwise it goes above.
        if (requireContext().theme.isHighContrast()) {
            totalAmountComponent.secondaryTextBottom =
                getString(ResourceIds.string.in_app_tipping_total_incl_tax)
        } else {
            totalAmountComponent.secondaryTextTop =
                getString(ResourceIds.string.in_app_tipping_total_incl_tax)
        }

        // The helper view is shown only in speech accessibility modes.
        helperView.isVisible = state.accessibilityModeType.isSpeechMode()

        initPresetPercentages(state.currency, percentagesGrid, state.options)
    }

    private fun setLeftDrawable(button: Button, drawableRes: Int) {
        // The drawable is wrapped so it can be tinted to the button's current text color; a
        // missing resource clears the left drawable.
        val wrappedDrawable = ContextCompat.getDrawable(requireContext(), drawableRes)?.let {
            DrawableCompat.wrap(it)
        }
        wrappedDrawable?.setTint(button.currentTextColor)
        button.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null)
    }

    companion object {
        fun newInstance() = TippingOptionFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(ResourceIds.layout.fragment_tipping_option, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(ResourceIds.id.toolbar)
        totalAmountComponent = view.findViewById(ResourceIds.id.totalAmount)
        percentagesGrid = view.findViewById(ResourceIds.id.preset_percentages_grid)
        accessibilityButton = view.findViewById(ResourceIds.id.tipping_accessibility_button)
        tippingPresentationArea = view.findViewById(ResourceIds.id.presentation_area)
        tippingTitle = view.findViewById(ResourceIds.id.tipping_title)
        helperView = view.findViewById(ResourceIds.id.helper_view)

        val skipTipWidget = view.findViewById<Button>(ResourceIds.id.tipping_skip_tip)

        // Under high contrast both the presentation area and the accessibility button are hidden.
        tippingPresentationArea.isVisible = !requireContext().theme.isHighContrast()
        accessibilityButton.isVisible = !requireContext().theme.isHighContrast()

        // Falls back to color 0 when the theme does not define the attribute.
        val iconColorHightlight = requireContext().theme.obtainColor(
            android.R.attr.textColorPrimary, 0
        )

        toolbar.navigationIcon?.setTint(iconColorHightlight)

        val highContrast = requireContext().theme.isHighContrast()
        val styleId = requireContext().theme.obtainResourceId(
            ResourceIds.attr.tipping_total_amount_style
        )

        // Without a style attribute the component keeps its default look.
        if (styleId != null) {
            totalAmountComponent.applyTheme(
                highContrast,
                styleId
            )
        }

        if (highContrast) {
            skipTipWidget.gravity = Gravity.CENTER
            tippingTitle.gravity = Gravity.CENTER
        }

        skipTipWidget.setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.DeclineTippingOffer)
        }

        toolbar.setNavigationOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.Cancel)
        }
        accessibilityButton.setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.ShowAvailableAccessibilityModes)
        }

        // Observation is tied to the view lifecycle, so no handler touches views after they are
        // destroyed.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingViewModel.State.ChooseTipping -> onChooseTipping(state)
                is TippingViewModel.State.ShowAccessibilityModeOptions -> {
                    val bottomSheet =
                        AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
                    // The fragment listens to the sheet itself, so selection and dismissal come
                    // back as intents.
                    bottomSheet.setListener(this)
                    bottomSheet.show(
                        parentFragmentManager,
                        AccessibilityBottomSheet.TAG
                    )
                }
                is TippingViewModel.State.HideAccessibilityModeOptions -> viewModel.intent(TippingViewModel.ViewIntent.Continue)
                else -> {
                    // no need to handle other states here
                }
            }
        }
    }

    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) {
        viewModel.intent(TippingViewModel.ViewIntent.SelectAccessibilityMode(mode))
    }

    /**
     * Dismissing the sheet asks the view model to hide the mode options.
     */
    override fun onDismiss() {
        viewModel.intent(TippingViewModel.ViewIntent.HideAvailableAccessibilityModes)
    }
}
