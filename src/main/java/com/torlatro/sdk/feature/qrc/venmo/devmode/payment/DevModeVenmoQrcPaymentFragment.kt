/*
 * Dev-mode Venmo QR code payment screen that plugs a Venmo title and failure screen into the
 * shared dev-mode payment flow and renders the states pushed by an activity-scoped view model.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentSelectionFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentState
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentViewModel
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.venmo.R

internal class DevModeVenmoQrcPaymentFragment : DevModeQrcPaymentFragment() {

    /**
     * Scoped to the activity, so the state seen here is the same one other fragments of that
     * activity see.
     */
    private val viewModel: DevModeQrcPaymentViewModel by activityViewModels()
    private val observer = Observer<DevModeQrcPaymentState> { setState(it) }
    override val titleResId: Int = R.string.dev_mode_qrc_venmo_payment_title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so updates stop when the view is destroyed and a recreated
        // view registers its own observation.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun onCreateSelectionFragment(): DevModeSelectionFragment {
        return DevModeQrcPaymentSelectionFragment()
    }

    override fun onCreateLoadingFragment(): DevModeLoadingFragment {
        return DevModeLoadingFragment()
    }

    override fun onCreateFailedFragment(): FailedFragment {
        // Only this factory returns a Venmo-specific fragment; selection and loading use the
        // shared dev-mode ones.
        return DevModeVenmoQrcFailedFragment()
    }
}
