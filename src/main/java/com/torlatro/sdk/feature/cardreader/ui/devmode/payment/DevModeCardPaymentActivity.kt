/*
 * Runs the dev mode card payment inside one fragment. The shared view model emits states; each
 * state either swaps in a child screen or finishes the SDK flow with a result, and back presses go
 * to the view model. The view model is scoped to the activity, so the selection fragment gets the
 * same instance and reports the picked case to it.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeCardPaymentCases
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.payment.toPaymentResult
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

/**
 * The card payment screen of the dev mode: the tester picks the payment's outcome, which the
 * screen then plays and returns as the payment's result, with no reader and no backend.
 */
class DevModeCardPaymentActivity : TorlatroFragment() {

    /**
     * Holds the simple class name of the last child screen shown. It is set only after a commit
     * runs, and is used to skip replacing a screen with another of the same class.
     */
    private var lastTag: String? = null

    /**
     * The action is read only on first use and fails with the given message if it is not a card
     * payment.
     */
    private val action: CardAction.CardPayment by lazy {
        requireNotNull(sdkViewModel.action as? CardAction.CardPayment) { "The Action must be of type CardPayment" }
    }

    private val viewModel: DevModeCardPaymentViewModel by activityViewModels {
        // The factory takes the reference id, amount and tipping configuration from the action, so
        // the action must be a CardPayment before the view model is first created.
        DevModeCardPaymentViewModel.Factory(action.reference.id, action.amount, action.tippingConfiguration)
    }

    private fun navigateTo(fragment: Fragment, onShown: () -> Unit = {}) {
        // For example, two Approved states in a row keep the current screen, and
        // updateApprovedViews is not called again.
        if (lastTag == fragment::class.java.simpleName) return
        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(R.id.dev_mode_container, fragment)
            .runOnCommit {
                // The name is recorded only on commit, so a screen that never commits does not
                // block the next navigation.
                lastTag = fragment::class.java.simpleName
                // This runs only after the transaction has been applied.
                onShown()
            }
            .commit()
    }

    private fun setDevModeState(state: DevModeCardPaymentState) {
        when (state) {
            // Initial shows nothing and waits for the next state.
            DevModeCardPaymentState.Initial -> Unit
            DevModeCardPaymentState.Selection -> navigateTo(DevModeCardPaymentSelectionFragment())
            DevModeCardPaymentState.Loading -> navigateTo(DevModeLoadingFragment())
            is DevModeCardPaymentState.Approved -> DevModeTransactionApprovedFragment().let { approved ->
                navigateTo(approved) { approved.updateApprovedViews(state.gratuityAmount) }
            }
            is DevModeCardPaymentState.Completed -> {
                // The result is stored first, and finish then ends the flow with it.
                sdkViewModel.prepareResult(CardPaymentResult.Completed(state.payload, READER_CONNECTION_TYPE))
                sdkViewModel.finish()
            }
            is DevModeCardPaymentState.Failed ->
                sdkViewModel.finish(state.reason.toPaymentResult(READER_CONNECTION_TYPE) as? TorlatroResult)
            // Invalid ends the flow without preparing a result.
            DevModeCardPaymentState.Invalid -> sdkViewModel.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dev_mode_card_payment_activity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The back arrow goes through the activity's back handling, which reaches the dispatcher
        // callback below.
        view.findViewById<Toolbar>(R.id.dev_mode_toolbar).apply {
            title = getString(R.string.payment_flow_screen_title)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
        // The callback is tied to the view lifecycle, so it is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { viewModel.onBackPressed() }
        viewModel.state.observe(viewLifecycleOwner) { setDevModeState(it) }
        // This is called after observing starts, so any state it emits reaches setDevModeState.
        viewModel.onStart()
    }

    private companion object {
        /**
         * No reader takes part in a dev mode payment.
         */
        const val READER_CONNECTION_TYPE = "DevMode"
    }
}

/**
 * The outcomes that the tester can pick for the dev mode's card payment.
 */
internal class DevModeCardPaymentSelectionFragment : DevModeSelectionFragment() {
    /**
     * It takes the activity-scoped view model without a factory, so the payment screen must
     * already have created it.
     */
    private val viewModel by activityViewModels<DevModeCardPaymentViewModel>()

    override fun showCases() {
        // No cases are shown while the fragment is detached.
        val ctx = context ?: return
        // Every case is listed, and a click passes that case together with the context captured
        // here.
        DevModeCardPaymentCases.values().forEach { case ->
            addCaseView(case) { viewModel.onCaseClicked(case, ctx) }
        }
    }
}
