/*
 * Supplies the PayPal-specific pieces of a dev-mode QR code payment screen to its generic base
 * fragment: a title, a generic selection fragment, a generic loading fragment and a PayPal failure
 * fragment. Once the view exists, each payment state the shared view model emits is handed to the
 * base class through setState.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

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
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

internal class DevModePayPalQrcPaymentFragment : DevModeQrcPaymentFragment() {

  /**
   * Scoped to the hosting activity, so this fragment sees the same state instance as any other
   * fragment in that activity that asks for it.
   */
  private val viewModel by activityViewModels<DevModeQrcPaymentViewModel>()

  override val titleResId: Int = R.string.dev_mode_qrc_paypal_payment_title

  override fun onCreateSelectionFragment(): DevModeSelectionFragment = DevModeQrcPaymentSelectionFragment()

  override fun onCreateLoadingFragment(): DevModeLoadingFragment = DevModeLoadingFragment()

  /**
   * Only the failure screen is PayPal-specific; selection and loading reuse the generic classes.
   */
  override fun onCreateFailedFragment(): FailedFragment = DevModePayPalQrcFailedFragment()

  private val observer = Observer<DevModeQrcPaymentState> { setState(it) }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Bound to the view lifecycle, so updates stop when the view is destroyed and the observer is
    // registered again for each new view.
    viewModel.state.observe(viewLifecycleOwner, observer)
  }
}
