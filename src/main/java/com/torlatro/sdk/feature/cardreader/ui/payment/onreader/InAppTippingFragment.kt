/*
 * Connects the card-payment flow to an embedded tipping screen. When the payment waits for a
 * gratuity, it hosts the tipping UI in a child fragment, starts the tipping view model with the
 * payment's amount, currency, limits and accessibility settings, and turns tipping states back
 * into payment view intents. Both view models are scoped to the activity, so any fragment of that
 * activity asking for the same type gets the same instances. Both observers are bound to the view
 * lifecycle, so they need the view to be created first.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.tipping.ui.InAppTippingUiFragment
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel

internal class InAppTippingFragment : PaymentFragment() {
    private val viewModel by activityViewModels<CardPaymentViewModel>()

    private val tippingViewModel by activityViewModels<TippingViewModel>()

    private fun onBottomSheetSelectAccessibilityMode(mode: AccessibilityModeType) {
        viewIntent(PaymentViewModel.ViewIntent.SelectAccessibilityMode(mode))
    }

    private fun onHideAccessibilityModeOptions() {
        // Hiding sends the gratuity-specific intent, while showing at the next method sends the
        // general one.
        viewIntent(PaymentViewModel.ViewIntent.HideAvailableAccessibilityModesInGratuity)
    }

    private fun onShowAccessibilityModeOptions() {
        viewIntent(PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes)
    }

    /**
     * Maps each tipping state to one payment view intent; any state not listed here is ignored.
     */
    private val observer = Observer<TippingViewModel.State> { state ->
        when (state) {
            is TippingViewModel.State.TipAmountEntered -> onTipAmountEntered(state)
            is TippingViewModel.State.Cancelled -> onTipCancelled()
            is TippingViewModel.State.SelectAccessibilityMode -> onBottomSheetSelectAccessibilityMode(state.accessibilityModeType)
            is TippingViewModel.State.ShowAccessibilityModeOptions -> onShowAccessibilityModeOptions()
            is TippingViewModel.State.HideAccessibilityModeOptions -> onHideAccessibilityModeOptions()
            else -> Unit
        }
    }

    private fun onTipAmountEntered(state: TippingViewModel.State.TipAmountEntered) {
        viewIntent(PaymentViewModel.ViewIntent.SelectGratuity(state.gratuity, state.type, state.isPreset))
    }

    private fun onTipCancelled() {
        // Cancelling the tip cancels the whole payment, not just the gratuity step.
        viewIntent(PaymentViewModel.ViewIntent.Cancel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.payment_fragment_in_app_tipping, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A PromptNeeded state from the card payment tells the tipping flow to continue; every
        // other payment state is ignored here.
        viewModel.state.observe(viewLifecycleOwner) {
            if (it is CardPaymentViewModel.State.PromptNeeded) {
                tippingViewModel.intent(TippingViewModel.ViewIntent.Continue)
            }
        }
    }

    override fun onWaitingForGratuity(payment: PaymentViewModel.State.WaitingForGratuity) {
        val inAppTipping = InAppTippingUiFragment()
        // Using replace instead of add means a repeated gratuity wait leaves only one tipping UI
        // in the container.
        childFragmentManager.beginTransaction().replace(R.id.payment_in_app_tipping_root_view, inAppTipping).commit()

        // The tipping observer is attached only here, once a gratuity is awaited, so tipping
        // states before this point are not relayed.
        tippingViewModel.state.observe(viewLifecycleOwner, observer)
        val accessibilityMode = payment.info.accessibilityMode
        // maxPercentage is widened to Long for Start. The current accessibility mode is mapped to
        // a preselected type: HighContrast gives HighContrast, SpeechMode gives Speech, and any
        // other mode passes null.
        tippingViewModel.intent(
            TippingViewModel.ViewIntent.Start(
                payment.info.amount,
                payment.info.currency,
                payment.mode,
                payment.maxPercentage.toLong(),
                payment.allowCents,
                payment.supportedAccessibilityModes,
                when (accessibilityMode) {
                    is AccessibilityMode.HighContrast -> AccessibilityModeType.HighContrast
                    is AccessibilityMode.SpeechMode -> AccessibilityModeType.Speech
                    else -> null
                },
            ),
        )
    }

    /**
     * A wrong gratuity value needs no handling in this fragment.
     */
    override fun onWrongGratuityValue(payment: PaymentViewModel.State.WrongGratuityValue) = Unit

    /**
     * The companion is itself a function that returns a new fragment, so Factory can be passed
     * wherever a () -> InAppTippingFragment is expected.
     */
    companion object Factory : () -> InAppTippingFragment {
        override fun invoke(): InAppTippingFragment {
            return InAppTippingFragment()
        }
    }
}
