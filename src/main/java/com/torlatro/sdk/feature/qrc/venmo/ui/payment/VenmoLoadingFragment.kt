/*
 * Venmo loading screen on the shared LoadingFragment: it supplies Venmo strings and passes each
 * payment state from the activity-scoped view model to setState while its view exists.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

internal class VenmoLoadingFragment : LoadingFragment() {

    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    override val fragmentResources: LoadingFragmentResources = venmoLoadingFragmentResources

    private val observer = Observer<QrcPaymentViewState> { setState(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
