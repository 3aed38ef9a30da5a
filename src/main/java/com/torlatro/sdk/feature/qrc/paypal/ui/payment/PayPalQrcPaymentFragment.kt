/*
 * Supplies the PayPal-specific parts to the shared PaymentFragment flow: the string resources and
 * one child fragment for each payment screen (info, QR code, failed, loading and completed). The
 * view model comes from activityViewModels, so it is one instance per activity and its state
 * outlives this fragment's view. Once the view exists, each state it emits is passed to setState.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

/**
 * Built once at file level, so every instance's fragmentResources getter returns the same object.
 */
private val payPalPaymentFragmentResources = PaymentFragmentResources(
    R.string.paypal_qrc_payment_method_name,
    R.string.paypal_qrc_payment_info_about
)

public class PayPalQrcPaymentFragment internal constructor() : PaymentFragment() {
    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()
    override val fragmentResources: PaymentFragmentResources
        get() = payPalPaymentFragmentResources

    override fun onCreateInfoFragment(): InfoFragment {
        return PayPalInfoFragment()
    }

    override fun onCreateQrCodeFragment(): QrCodeFragment {
        return PayPalQrCodeFragment()
    }

    override fun onCreateFailedFragment(): FailedFragment {
        return PayPalFailedFragment()
    }

    override fun onCreateLoadingFragment(): LoadingFragment {
        return PayPalLoadingFragment()
    }

    override fun onCreateCompletedFragment(): CompletedFragment {
        return PaypalCompletedFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Using viewLifecycleOwner stops delivery when the view is destroyed, so setState is not
        // called without a view.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun onInProgress() {
        super.onInProgress()
        // The base handling runs first, and then the view model decides whether the info screen is
        // also shown.
        if (viewModel.onShouldOpenPaymentInfo()) {
            onShowInfoFragment()
        }
    }

    // The observer is declared below onViewCreated but initialized during construction, so it is
    // set before onViewCreated uses it.
    private val observer: Observer<QrcPaymentViewState> = Observer { state -> setState(state) }
}
