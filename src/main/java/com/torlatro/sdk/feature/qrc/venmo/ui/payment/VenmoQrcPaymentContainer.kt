/*
 * Runs the Venmo QR-code payment flow inside a container fragment. It inflates the shared
 * container layout and supplies a VenmoQrcPaymentFragment as the inner payment screen. Each state
 * from an activity-scoped VenmoQrcPaymentViewModel is passed to setState, and back presses are
 * sent to the view model.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentContainer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

internal open class VenmoQrcPaymentContainer : QrcPaymentContainer() {

    /**
     * Scoped to the activity so the inner fragment, which asks for it without a factory, gets this
     * same instance; the container must create it first.
     */
    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels {
        VenmoQrcPaymentViewModel.Factory(
            requireContext(),
            checkoutId,
            checkout,
            reference
        )
    }

    override fun onCreatePaymentFragment(): PaymentFragment {
        return VenmoQrcPaymentFragment()
    }

    private val observer = Observer<QrcPaymentViewState> { state -> setState(state) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.qrc_payment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner so updates stop when the view is destroyed; onStart follows
        // once the observer is in place.
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()

        // This enabled callback replaces the activity's default back handling until the view
        // lifecycle ends.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.onBackPressed()
        }
    }
}
