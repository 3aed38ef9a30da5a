/*
 * Shows the PayPal payment "learn more" screen through the shared InfoFragment and shares
 * PayPalQrcPaymentViewModel with the host activity. Titles and steps come from PayPal string
 * resources, while the description and footer come from the view model. The view model is also
 * told when the screen opens and closes, and it answers link clicks with an Intent or null.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.paypal.R as PayPalQrcResources
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragmentResources

/**
 * PayPal info fragment.
 */
internal class PayPalInfoFragment : InfoFragment() {

    /**
     * Built on first read rather than at construction, because getString needs the fragment
     * attached to a context. After that the same values are kept, even if the view model's text
     * changes.
     */
    override val fragmentResources by lazy {
        InfoFragmentResources(
            title = getString(PayPalQrcResources.string.paypal_qrc_payment_method_name),
            infoTitle = getString(PayPalQrcResources.string.paypal_qrc_payment_info_lean_more_title),
            infoItemOne = getString(PayPalQrcResources.string.paypal_qrc_payment_info_lean_more_step_1),
            infoItemTwo = getString(PayPalQrcResources.string.paypal_qrc_payment_info_lean_more_step_2),
            infoItemThree = getString(PayPalQrcResources.string.paypal_qrc_payment_info_lean_more_step_3),
            infoDescription = viewModel.learnMoreBody,
            infoFooter = viewModel.learnMoreFooter,
        )
    }

    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()

    override fun onDestroyView() {
        super.onDestroyView()

        viewModel.onInfoScreenClosed()
    }

    override fun onLinkClick(type: QrcLinkType): Intent? = viewModel.onLinkClick(type)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.onInfoScreenOpened()
    }
}
