/*
 * Gives the shared CompletedFragment the Venmo payment-approved string and sends its finish event
 * to the Venmo payment view model. The view model is scoped to the activity, not the fragment.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

val venmoCompletedFragmentResources: CompletedFragmentResources = CompletedFragmentResources(
    R.string.venmo_qrc_payment_approved
)

internal class VenmoCompletedFragment : CompletedFragment() {

    override val fragmentResources: CompletedFragmentResources
        get() = venmoCompletedFragmentResources

    // Scoped to the activity, so the finish call reaches the same payment view model that the host
    // and other fragments use.
    private val viewModel by activityViewModels<VenmoQrcPaymentViewModel>()

    override fun onFinishPayment() {
        viewModel.onQrcPaymentFinished()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

}
