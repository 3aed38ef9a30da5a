/*
 * Hosts the PayPal QR payment flow. It inflates the container layout and supplies
 * PayPalQrcPaymentFragment as the payment fragment. It also creates the activity-scoped
 * PayPalQrcPaymentViewModel, which the loading and QR code fragments read as well. Once its view
 * exists, it sends state to setState, starts the view model and routes back presses to it.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.paypal.R as PayPalQrcResources
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentContainer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

public class PayPalQrcPaymentContainer : QrcPaymentContainer() {
    override fun onCreatePaymentFragment(): PaymentFragment =
        PayPalQrcPaymentFragment()

    /**
     * The factory runs only if the activity holds no such view model yet. It reads the base
     * class's checkoutId, checkout and reference when the view model is first accessed.
     */
    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels {
        PayPalQrcPaymentViewModel.Factory(
            requireContext(),
            checkoutId,
            checkout,
            reference,
        )
    }
    private val observer = Observer<QrcPaymentViewState>(this::setState)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(PayPalQrcResources.layout.qrc_payment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()

        // Bound to the view lifecycle, so the back callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.onBackPressed()
        }
    }
}
