/*
 * Drives a custom tip entry screen where the user keys in either a percentage or a fixed gratuity
 * amount. Every tap, including keypad keys, plus and minus, tab switches, pay and back, is sent as
 * an intent to a view model shared with the hosting activity. The view model answers through its
 * observed state, and one of four render methods redraws the original amount, the entered
 * gratuity, the pay button total and any validation error. The observer is registered only after
 * the lateinit views are bound, so every render method can rely on them. In speech mode a helper
 * view is shown and reads each change aloud.
 */
package com.torlatro.sdk.feature.tipping.ui

import amountsymbol.SymbolPlacement
import formatting.CurrencyFormatter
import androidx.core.view.isVisible
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.tabs.TabLayout
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.isSpeechMode
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView
import com.torlatro.sdk.feature.tipping.ui.utils.toFormattedString
import java.util.Locale

class TippingCustomOptionFragment : Fragment() {

    companion object {
        fun newInstance() = TippingCustomOptionFragment()
    }

    /**
     * Scoped to the activity, so this fragment shares one view model instance with anything else
     * in the same activity that asks for it.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    // The spoken instructions are only played the first time the percent option is shown
    private var introductionPlayed: Boolean = false

    /**
     * Inflated without attaching; the fragment manager adds the returned view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_tipping_custom_option, container, false)

    /**
     * Bound in onViewCreated; reading any of these earlier throws because they are lateinit.
     */
    private lateinit var tabLayout: TabLayout
    private lateinit var originalAmountText: TextView
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var errorText: TextView
    private lateinit var payButton: Button
    private lateinit var helperView: SeeingImpairedHelperView
    private lateinit var toolbar: Toolbar
    private lateinit var presentationArea: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabLayout = view.findViewById(R.id.tabLayout)
        originalAmountText = view.findViewById(R.id.original_amount)
        totalAmountComponent = view.findViewById(R.id.total_amount)
        errorText = view.findViewById(R.id.error_text)
        toolbar = view.findViewById(R.id.toolbar)

        presentationArea = view.findViewById(R.id.presentation_area)

        // In a high contrast theme the presentation area is hidden, and the same flag is passed on
        // to the total amount styling below.
        val highContrast = requireContext().theme.isHighContrast()
        presentationArea.isVisible = !highContrast

        helperView = view.findViewById(R.id.helper_view)

        val minusButton: View = view.findViewById(R.id.button_minus)
        val plusButton: View = view.findViewById(R.id.button_plus)
        payButton = view.findViewById(R.id.button_pay)
        val keypadView: KeypadView = view.findViewById(R.id.keypad_view)

        toolbar.setNavigationOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.Cancel) }
        // Key presses are forwarded untouched, so turning digits into a percentage or an amount
        // happens in the view model, not here.
        keypadView.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
        keypadView.setAction(KeypadView.Action.BACK)
        keypadView.setKeyPadPressListener { viewModel.intent(TippingViewModel.ViewIntent.KeypadEvent(it)) }
        payButton.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.PayButtonClicked) }
        // The listener is a property built when the fragment is constructed, so it already exists
        // when this line runs.
        tabLayout.addOnTabSelectedListener(tabSelectedListener)
        minusButton.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.MinusButtonClicked) }
        plusButton.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.PlusButtonClicked) }

        // Tints the back icon with the theme's primary text color; the safe call skips tinting
        // when the toolbar has no icon.
        val color = requireContext().theme.obtainColor(android.R.attr.textColorPrimary, 0)
        (toolbar.navigationIcon)?.setTint(color)

        val totalAmountStyleRes =
            requireContext().theme.obtainResourceId(R.attr.tipping_total_amount_style)
        val totalAmountCurrencyRes =
            requireContext().theme.obtainResourceId(R.attr.tipping_edit_total_amount_currency_style)

        // Styling is applied only when both theme attributes resolve; otherwise the component
        // keeps its layout defaults.
        if (totalAmountStyleRes != null && totalAmountCurrencyRes != null) {
            totalAmountComponent.applyTheme(
                highContrast,
                totalAmountStyleRes,
                totalAmountCurrencyRes
            )
        }

        // Tied to the view lifecycle, so no state reaches views after onDestroyView. States other
        // than these four are ignored by this screen.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingViewModel.State.EnteringCustomAmountOption -> onEnteringCustomAmountOption(
                    state
                )
                is TippingViewModel.State.EnteringCustomPercentOption -> onEnteringCustomOption(
                    state
                )
                is TippingViewModel.State.NotValidCustomAmountOption -> onNotValidCustomAmountOption(
                    state
                )
                is TippingViewModel.State.NotValidCustomPercentOption -> onNotValidCustomPercentOption(
                    state
                )
                else -> Unit
            }
        }
    }

    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        // Render methods call selectTab on every state, and re-selecting the current tab ends up
        // here, so it sends no intent.
        override fun onTabReselected(tab: TabLayout.Tab?) = Unit

        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab == null) return
            // Position 0 is percent and 1 is amount; the render methods use the same mapping when
            // they call getTabAt.
            when (tab.position) {
                0 -> {
                    // The description is swapped for a selected wording so screen readers announce
                    // the choice; onTabUnselected restores the plain wording.
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_percentage_selected)
                    viewModel.intent(TippingViewModel.ViewIntent.SwitchToPercent)
                }
                1 -> {
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_amount_selected)
                    viewModel.intent(TippingViewModel.ViewIntent.SwitchToAmount)
                }
                else -> Unit
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            if (tab == null) return
            when (tab.position) {
                0 -> {
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_percentage_content_description)
                }
                1 -> {
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_amount_content_description)
                }
            }
        }
    }

    /**
     * Renders percent mode. The gratuity is shown as a raw number with a trailing percent sign, so
     * a gratuity of 15 reads as 15%.
     */
    private fun onEnteringCustomOption(state: TippingViewModel.State.EnteringCustomPercentOption) {
        val formatter = CurrencyFormatter.Builder()
            .withCurrency(state.currency)
            .withLocale(Locale.getDefault())
            .build()
        helperView.isVisible = state.accessibilityModeType.isSpeechMode()
        // The original amount and the total go through a currency formatter in the device's
        // default locale.
        originalAmountText.text = formatter.toMoney(state.amount).toFormattedString()
        originalAmountText.contentDescription = formatter.toMoney(state.amount).toFormattedString()
        totalAmountComponent.totalAmountValue = state.gratuity.toString()
        totalAmountComponent.amountCurrencySymbol = "%"
        totalAmountComponent.amountCurrencyPosition = SymbolPlacement.END
        // Clears any error left over from an earlier invalid state.
        errorText.visibility = View.GONE
        // Keeps the percent tab selected even when the state change did not come from a tab tap.
        tabLayout.selectTab(tabLayout.getTabAt(0))
        val formattedTotal = formatter.format(state.total).toString()
        payButton.text = getString(R.string.in_app_tipping_total_format, formattedTotal)
        payButton.contentDescription = getString(R.string.in_app_tipping_total_format, formattedTotal)

        // The first speech-mode render reads the instructions; every later one reads the current
        // percentage and total. The flag lives in this fragment instance, so a new instance plays
        // the instructions again.
        if (state.accessibilityModeType.isSpeechMode()) {
            if (introductionPlayed == false) {
                helperView.speak(
                    state.amount,
                    getString(R.string.speech_in_app_tipping_custom_tip_instructions)
                )
                introductionPlayed = true
            } else {
                helperView.speak(
                    state.amount,
                    getString(
                        R.string.speech_in_app_tipping_current_tip,
                        getString(R.string.speech_in_app_percent, state.gratuity.toString()),
                        formattedTotal
                    )
                )
            }
        }
    }

    /**
     * Renders amount mode, where the gratuity is formatted as money rather than as a plain number.
     */
    private fun onEnteringCustomAmountOption(state: TippingViewModel.State.EnteringCustomAmountOption) {
        val formatter = CurrencyFormatter.Builder()
            .withCurrency(state.currency)
            .withLocale(Locale.getDefault())
            .build()
        val gratuityFormatterBuilder = CurrencyFormatter.Builder()
            .withCurrency(state.currency)
            .withLocale(Locale.getDefault())
        // When useCents is false the gratuity formatter drops decimals, while the original amount
        // and the total keep the regular formatter.
        val gratuityFormatter = (if (!state.useCents) {
            gratuityFormatterBuilder.withoutDecimals()
        } else {
            gratuityFormatterBuilder
        }).build()
        helperView.isVisible = state.accessibilityModeType.isSpeechMode()
        originalAmountText.text = formatter.toMoney(state.amount).toFormattedString()
        // Unlike percent mode, no percent symbol or symbol position is set here.
        totalAmountComponent.setOttoAmount(gratuityFormatter.toMoney(state.gratuity))
        errorText.visibility = View.GONE
        tabLayout.selectTab(tabLayout.getTabAt(1))
        val formattedTotal = formatter.format(state.total).toString()
        payButton.text = getString(R.string.in_app_tipping_total_format, formattedTotal)
        payButton.contentDescription = getString(R.string.in_app_tipping_total_format, formattedTotal)
        // Amount mode never plays the instructions and never changes introductionPlayed.
        if (state.accessibilityModeType.isSpeechMode()) {
            helperView.speak(
                state.amount,
                getString(
                    R.string.speech_in_app_tipping_current_tip, gratuityFormatter.toMoney(
                        state.gratuity
                    ).toFormattedString(), formattedTotal
                )
            )
        }
    }

    /**
     * Renders an invalid amount. Unlike the entering states, it does not change the helper view's
     * visibility.
     */
    private fun onNotValidCustomAmountOption(state: TippingViewModel.State.NotValidCustomAmountOption) {
        val formatter = CurrencyFormatter.Builder()
            .withCurrency(state.currency)
            .withLocale(Locale.getDefault())
            .build()
        val gratuityFormatterBuilder = CurrencyFormatter.Builder()
            .withCurrency(state.currency)
            .withLocale(Locale.getDefault())
        val gratuityFormatter = (if (!state.useCents) {
            gratuityFormatterBuilder.withoutDecimals()
        } else {
            gratuityFormatterBuilder
        }).build()

        originalAmountText.text = formatter.toMoney(state.amount).toFormattedString()
        totalAmountComponent.setOttoAmount(gratuityFormatter.toMoney(state.gratuity))
        // TooHigh names the formatted maximum amount and TooLow uses a fixed title. Any other
        // result yields null, and the error text and tab are then left as they were.
        val speechErrorMessage = when (state.validationResult) {
            GratuityAmountValidator.Result.TooHigh -> getString(
                R.string.in_app_tipping_amount_over_limit,
                gratuityFormatter.format(state.maxAmount)
            )
            GratuityAmountValidator.Result.TooLow -> getString(R.string.gratuity_under_limit_title)
            else -> null
        }

        // The error is shown only when a message exists; a null message also skips selecting the
        // amount tab and speaking.
        if (speechErrorMessage != null) {
            errorText.text = speechErrorMessage
            errorText.visibility = View.VISIBLE
            tabLayout.selectTab(tabLayout.getTabAt(1))
            if (state.accessibilityModeType.isSpeechMode()) {
                helperView.speak(state.amount, speechErrorMessage)
            }
        }
        // The total on the pay button is refreshed whether or not an error was shown.
        val formattedTotal = formatter.format(state.total).toString()
        payButton.text = getString(R.string.in_app_tipping_total_format, formattedTotal)
        payButton.contentDescription = getString(R.string.in_app_tipping_total_format, formattedTotal)
    }

    /**
     * Renders an invalid percentage in the same layout as percent mode, with an error message
     * added.
     */
    private fun onNotValidCustomPercentOption(state: TippingViewModel.State.NotValidCustomPercentOption) {
        val formatter = CurrencyFormatter.Builder()
            .withCurrency(state.currency)
            .withLocale(Locale.getDefault())
            .build()

        originalAmountText.text = formatter.toMoney(state.amount).toFormattedString()
        originalAmountText.contentDescription = formatter.toMoney(state.amount).toFormattedString()
        // The gratuity is written through the setter as the same raw number percent mode shows.
        totalAmountComponent.setTotalAmountValue(state.gratuity.toString())
        totalAmountComponent.amountCurrencySymbol = "%"
        totalAmountComponent.amountCurrencyPosition = SymbolPlacement.END
        payButton.text = getString(
            R.string.in_app_tipping_total_format,
            formatter.format(state.total).toString()
        )
        payButton.contentDescription = getString(
            R.string.in_app_tipping_total_format,
            formatter.format(state.total).toString()
        )

        val errorMessage = when (state.validationResult) {
            // The maximum gets a literal percent sign instead of locale formatting, so a
            // maxPercentage of 30 appears as 30%.
            GratuityAmountValidator.Result.TooHigh -> getString(
                R.string.in_app_tipping_percentage_over_limit,
                "${state.maxPercentage}%"
            )
            GratuityAmountValidator.Result.TooLow -> getString(R.string.gratuity_under_limit_title)
            else -> null
        }

        // As in the amount case, a null message leaves the previous error text, tab and speech
        // untouched.
        if (errorMessage != null) {
            errorText.text = errorMessage
            errorText.visibility = View.VISIBLE
            tabLayout.selectTab(tabLayout.getTabAt(0))
            if (state.accessibilityModeType.isSpeechMode()) {
                helperView.speak(state.amount, errorMessage)
            }
        }
    }
}
