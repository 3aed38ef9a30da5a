/*
 * Shows the tip entry screen. The toolbar, keypad and buttons never change views directly: each
 * press or click becomes a ViewIntent sent to a view model shared with the host activity. The view
 * model's State is observed with the view lifecycle and routed to one of two render methods; any
 * other state leaves the views as last drawn. The entering state hides the error and shows either
 * pay or skip, while the not-valid state shows the error and the pay button.
 */
package com.torlatro.sdk.feature.tipping.ui

import views.setReady
import formatting.CurrencyFormatter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.ViewIntent
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import java.util.Locale

internal class TippingAmountFragment : Fragment() {
    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and its
     * state.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    private lateinit var toolbar: Toolbar

    private lateinit var originalAmountText: TextView
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var errorText: TextView

    private lateinit var keyPadView: KeypadView
    private lateinit var payButton: Button
    private lateinit var skipButton: Button
    private lateinit var presentationArea: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_tipping_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)

        originalAmountText = view.findViewById(R.id.original_amount)
        totalAmountComponent = view.findViewById(R.id.total_amount)
        errorText = view.findViewById(R.id.error_text)

        keyPadView = view.findViewById(R.id.keypad_view)
        payButton = view.findViewById(R.id.button_pay)
        skipButton = view.findViewById(R.id.button_skip)

        presentationArea = view.findViewById(R.id.presentation_area)
        // Passes false under a high contrast theme and true otherwise.
        presentationArea.setReady(!requireContext().theme.isHighContrast())

        toolbar.setNavigationOnClickListener { viewModel.intent(ViewIntent.Cancel) }

        keyPadView.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
        keyPadView.setAction(KeypadView.Action.BACK)
        // Keys are forwarded unchanged, so the view model, not this fragment, builds the entered
        // amount.
        keyPadView.setKeyPadPressListener { key -> viewModel.intent(ViewIntent.KeypadEvent(key)) }

        payButton.setOnClickListener { viewModel.intent(ViewIntent.PayButtonClicked) }
        skipButton.setOnClickListener { viewModel.intent(ViewIntent.PayButtonClicked) }

        // In high contrast themes the navigation icon is tinted with the theme's
        // contrast-on-primary color, with 0 given to obtainColor as the fallback. If the toolbar
        // has no icon, the tint is skipped.
        if (requireContext().theme.isHighContrast()) {
            val color = requireContext().theme.obtainColor(
                R.attr.contrast_color_on_primary,
                0,
            )
            toolbar.navigationIcon?.setTint(color)
        }

        // Observing with viewLifecycleOwner means callbacks only arrive while the view exists,
        // after all lateinit views above are assigned.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is State.EnteringTipAmount) {
                onEnteringTipAmount(state)
            } else if (state is State.NotValidTipAmount) {
                onNotValidTipAmount(state)
            }
        }
    }

    private fun onEnteringTipAmount(state: State.EnteringTipAmount) {
        // The original amount always keeps default cents handling, while the gratuity formatter
        // below may drop cents. Both use the current default locale on each render.
        val onlyCurrencyFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        val fullFormatterBuilder = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())

        // With useCents false, the gratuity is shown without cents. Otherwise the builder is used
        // as is.
        val customizedFormatterBuilder =
            if (!state.useCents) {
                fullFormatterBuilder.withoutCents()
            } else {
                fullFormatterBuilder
            }

        val gratuityFormatter = customizedFormatterBuilder.build()

        originalAmountText.text = onlyCurrencyFormatter.format(state.amount)
        totalAmountComponent.ottoAmount = gratuityFormatter.toOttoAmount(state.gratuity)

        // The when is used as a value with no else branch, so it must cover every request type,
        // and a new type needs its own label here.
        totalAmountComponent.secondaryTextTop = getString(
            when (state.type) {
                is GratuityRequestType.Total -> {
                    R.string.in_app_tipping_enter_total
                }

                is GratuityRequestType.Extra -> {
                    R.string.in_app_tipping_enter_extra
                }

                is GratuityRequestType.Percent -> {
                    R.string.in_app_tipping_enter_percentage
                }
            },
        )

        // Clears any message left by an earlier not-valid state once input is back in the entering
        // state.
        errorText.isVisible = false

        // isInvisible keeps the hidden button's space in the layout, so switching between pay and
        // skip does not shift the other views.
        if (state.canSkip) {
            payButton.isInvisible = true
            skipButton.isVisible = true
        } else {
            payButton.isVisible = true
            skipButton.isInvisible = true
        }
    }

    /**
     * Formats both amounts as onEnteringTipAmount does, then reports the failed check. For
     * example, TooHigh shows the over-limit title.
     */
    private fun onNotValidTipAmount(state: State.NotValidTipAmount) {
        val onlyCurrencyFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        val fullFormatterBuilder = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())

        val customizedFormatterBuilder =
            if (!state.useCents) {
                fullFormatterBuilder.withoutCents()
            } else {
                fullFormatterBuilder
            }

        val gratuityFormatter = customizedFormatterBuilder.build()

        originalAmountText.text = onlyCurrencyFormatter.format(state.amount)
        totalAmountComponent.ottoAmount = gratuityFormatter.toOttoAmount(state.gratuity)

        // Other results leave the current error text unchanged
        when (state.validationResult) {
            GratuityAmountValidator.Result.TooHigh -> {
                errorText.setText(R.string.gratuity_over_limit_title)
            }

            GratuityAmountValidator.Result.TooLow -> {
                errorText.setText(R.string.gratuity_under_limit_title)
            }

            else -> {
            }
        }

        // The error is shown for every validation result, including those that keep the earlier
        // text.
        errorText.isVisible = true

        // In this state skip is hidden whatever the entering state allowed, leaving pay as the
        // only action.
        payButton.isVisible = true
        skipButton.isInvisible = true
    }

    companion object {
        /**
         * Takes no arguments, because all screen data comes from the shared view model.
         */
        fun newInstance() = TippingAmountFragment()
    }
}
