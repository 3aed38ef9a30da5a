/*
 * Shows the PayPal QR code screen and reacts to the payment state held by the activity-scoped view
 * model. Starting and InProgress states go to the base class handlers, and every other state is
 * ignored here. The setImageBitmap override asks that shared view model to render the in-progress
 * payload as a bitmap of the requested size.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.paypal.R as PayPalQrcResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

internal val payPalQrCodeFragmentResources = QrCodeFragmentResources(
    title = PayPalQrcResources.string.paypal_qrc_payment_ready,
)

public class PayPalQrCodeFragment : QrCodeFragment() {
    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()
    private val observer = Observer<QrcPaymentViewState> { state ->
        when (state) {
            is QrcPaymentViewState.Starting -> onStarting()
            is QrcPaymentViewState.InProgress -> onInProgress(state)
            else -> Unit
        }
    }

    override val fragmentResources = payPalQrCodeFragmentResources

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun setImageBitmap(state: QrcPaymentViewState.InProgress, size: Int) {
        // The size is passed through unchanged, so the view model renders the payload at the pixel
        // size the base class asks for.
        qrCodeView.setImageBitmap(viewModel.onCreateQrCode(state.payload, size))
    }
}
