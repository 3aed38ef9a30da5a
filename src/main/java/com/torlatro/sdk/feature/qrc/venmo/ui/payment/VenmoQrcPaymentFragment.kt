/*
 * Supplies the Venmo child fragments for each payment stage (loading, QR code, info, completed,
 * failed) and the Venmo string resources to the shared PaymentFragment. It shows each state of the
 * shared view model through setState. When a payment goes in progress, it asks the view model
 * whether to open the info screen.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

internal class VenmoQrcPaymentFragment : PaymentFragment() {

    override fun onCreateLoadingFragment(): LoadingFragment {
        return VenmoLoadingFragment()
    }

    override fun onCreateQrCodeFragment(): QrCodeFragment {
        return VenmoQrCodeFragment()
    }

    override fun onCreateInfoFragment(): InfoFragment {
        return VenmoInfoFragment()
    }

    override fun onCreateCompletedFragment(): CompletedFragment {
        return VenmoCompletedFragment()
    }

    override fun onCreateFailedFragment(): FailedFragment {
        return VenmoFailedFragment()
    }

    /**
     * Same activity-scoped instance that VenmoQrcPaymentContainer creates with its factory; no
     * factory is given here, so the container must build it first.
     */
    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    override val fragmentResources: PaymentFragmentResources = venmoPaymentFragmentResources

    /**
     * The container and this fragment both observe the same state, so each receives every state
     * and updates its own view.
     */
    private val observer = Observer<QrcPaymentViewState> { state -> setState(state) }

    /**
     * The base in-progress handling runs first, then the info fragment opens only when the view
     * model returns true.
     */
    override fun onInProgress() {
        super.onInProgress()

        if (viewModel.onShouldOpenPaymentInfo()) {
            onShowInfoFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
