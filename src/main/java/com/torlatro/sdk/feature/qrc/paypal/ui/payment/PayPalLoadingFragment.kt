/*
 * Supplies PayPal strings to the shared loading screen and feeds it payment state. The fragment
 * reads the view model scoped to the hosting activity, so it sees the same state as the container
 * and the QR code screen, and passes each emitted state to the base class's setState.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.paypal.R as PayPalQrcResources
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

internal val payPalLoadingFragmentResources = LoadingFragmentResources(
    inProgress = PayPalQrcResources.string.paypal_qrc_payment_in_progress,
    pleaseWait = PayPalQrcResources.string.paypal_qrc_payment_please_wait,
    scanned = PayPalQrcResources.string.paypal_qrc_payment_scanned
)

internal class PayPalLoadingFragment : LoadingFragment() {
    override val fragmentResources = payPalLoadingFragmentResources

    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()
    private val observer = Observer<QrcPaymentViewState>(this::setState)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // setState never reaches a released view.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
