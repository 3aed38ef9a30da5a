/*
 * Venmo QR code screen on the shared QrCodeFragment: it observes the activity-scoped view model's
 * payment state and draws the code that the view model builds from the InProgress payload.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

internal class VenmoQrCodeFragment : QrCodeFragment() {

    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    /**
     * Only Starting and InProgress change this screen; every other state is ignored.
     */
    private val observer = Observer<QrcPaymentViewState> {
        when (it) {
            is QrcPaymentViewState.Starting -> onStarting()
            is QrcPaymentViewState.InProgress -> onInProgress(it)
            else -> Unit
        }
    }

    override val fragmentResources: QrCodeFragmentResources = venmoQrCodeFragmentResources

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun setImageBitmap(it: QrcPaymentViewState.InProgress, size: Int) {
        // The bitmap comes from the view model for the given payload and pixel size.
        qrCodeView.setImageBitmap(viewModel.onCreateQrCode(it.payload, size))
    }
}
