/*
 * Venmo info screen on the shared InfoFragment: it fills in Venmo texts, forwards link clicks to
 * the activity-scoped view model and tells that view model when its view opens and closes.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R.string

internal class VenmoInfoFragment : InfoFragment() {

    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    /**
     * Lazy because getString needs the fragment attached to a context, so the texts are resolved
     * on first access rather than at construction.
     */
    override val fragmentResources: InfoFragmentResources by lazy {
        InfoFragmentResources(
            title = getString(string.venmo_qrc_payment_method_name),
            infoTitle = getString(string.venmo_qrc_payment_info_lean_more_title),
            infoItemOne = getString(string.venmo_qrc_payment_info_lean_more_step_1),
            infoItemTwo = getString(string.venmo_qrc_payment_info_lean_more_step_2),
            infoItemThree = getString(string.venmo_qrc_payment_info_lean_more_step_3),
            infoFooter = getString(string.venmo_qrc_payment_info_lean_more_body_2),
            infoDescription = getString(string.venmo_qrc_payment_info_lean_more_body),
        )
    }

    override fun onLinkClick(type: QrcLinkType): Intent? = viewModel.onLinkClick(type)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with onInfoScreenClosed in onDestroyView, so each view that is created and later
        // destroyed, including after recreation, gives one open call and one close call.
        viewModel.onInfoScreenOpened()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.onInfoScreenClosed()
    }
}
