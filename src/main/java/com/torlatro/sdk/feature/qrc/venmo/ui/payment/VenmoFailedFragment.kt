/*
 * Gives the shared FailedFragment its Venmo strings and connects it to the activity's Venmo
 * payment view model. When the view is created it passes the view model's current state to the
 * base class to display. A tap on the dismiss button is sent to the same view model.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState
import com.torlatro.sdk.feature.qrc.venmo.R

/**
 * The fourteen ids are positional, so their order must match the FailedFragmentResources
 * constructor parameters. The location-fetching entry has only a title, and the list ends with the
 * dismiss button label.
 */
val venmoFailedFragmentResources : FailedFragmentResources = FailedFragmentResources(
    R.string.venmo_qrc_payment_failed_cancelled_title,
    R.string.venmo_qrc_payment_failed_cancelled_by_customer_body,
    R.string.venmo_qrc_payment_failed_no_internet_connection_title,
    R.string.venmo_qrc_payment_failed_no_internet_connection_subtitle,
    R.string.venmo_qrc_payment_failed_product_without_description_title,
    R.string.venmo_qrc_payment_failed_product_without_description_body,
    R.string.venmo_qrc_payment_failed_previously_timeout_title,
    R.string.venmo_qrc_payment_failed_previously_timeout_body,
    R.string.venmo_qrc_payment_failed_location_fetching_title,
    R.string.venmo_qrc_payment_failed_technical_error_title,
    R.string.venmo_qrc_payment_failed_technical_error_body,
    R.string.venmo_qrc_payment_failed_onboarding_not_completed_title,
    R.string.venmo_qrc_payment_failed_onboarding_not_completed_body,
    R.string.venmo_qrc_payment_failed_dismiss_btn,
)
internal class VenmoFailedFragment : FailedFragment() {

    override val fragmentResources: FailedFragmentResources
        get() = venmoFailedFragmentResources

    // Activity scope means this is the same instance that holds the payment state read below.
    private val viewModel by activityViewModels<VenmoQrcPaymentViewModel>()

    override fun onDismissButtonClicked() {
        viewModel.onDismissButtonClicked()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the state once, after super has set up the view, and later changes are not applied
        // here. The cast throws if the value is null or not a QrcPaymentViewState.
        setState(viewModel.state.value as QrcPaymentViewState)
    }
}
