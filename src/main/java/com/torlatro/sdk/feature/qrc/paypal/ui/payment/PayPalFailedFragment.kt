/*
 * Shows a failed PayPal payment through the shared FailedFragment, using PayPal string resources
 * and the activity-scoped PayPalQrcPaymentViewModel, which also receives dismiss clicks.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

/**
 * PayPal failed fragment.
 */
internal class PayPalFailedFragment : FailedFragment() {

    override val fragmentResources = payPalFailedFragmentResources

    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()

    override fun onDismissButtonClicked() {
        viewModel.onDismissButtonClicked()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Renders the view model's current state once the view exists, and the !! throws if that
        // state has no value yet.
        setState(viewModel.state.value!!)
    }
}
