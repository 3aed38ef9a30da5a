/*
 * Shows the PayPal payment-completed screen. The base CompletedFragment is given the PayPal
 * resources, and its finish callback is forwarded to the shared payment view model.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragmentResources

internal class PaypalCompletedFragment : CompletedFragment() {
    override val fragmentResources: CompletedFragmentResources = payPalCompletedFragmentResources

    /**
     * Activity-scoped, so it shares the instance created by the host activity.
     */
    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()

    override fun onFinishPayment() {
        viewModel.onQrcPaymentFinished()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
