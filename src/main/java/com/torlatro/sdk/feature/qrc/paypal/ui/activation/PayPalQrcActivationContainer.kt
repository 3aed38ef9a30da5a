/*
 * Hosts the PayPal QR activation flow, giving the base fragment its resources and the inner
 * activation fragment. Once the view exists, it subscribes to the shared view model's states and
 * passes each one to setState. It then tells the view model to start.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationContainerResources
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState

/**
 * From this container, a user would activate the PayPal QR payment method
 */
internal class PayPalQrcActivationContainer : QrcActivationFragment() {

    companion object {
        /**
         * @return a new instance of [PayPalQrcActivationContainer].
         */
        fun newInstance() = PayPalQrcActivationContainer()
    }

    /**
     * The view model is scoped to the host activity and built by this factory. This lets
     * PayPalQrcActivationFragment, which also uses activityViewModels, get the same instance.
     */
    private val viewModel: PayPalQrcActivationViewModel by activityViewModels(
        factoryProducer = {
            PayPalQrcActivationViewModel.Factory()
        }
    )

    private val observer = Observer<QrcActivationViewState> {
        setState(it)
    }

    override val containerResources: ActivationContainerResources = payPalQrcActivationResources

    override fun onCreateActivationFragment(): ActivationFragment = PayPalQrcActivationFragment()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Passing false leaves attaching the view to the fragment framework.
        return inflater.inflate(R.layout.qrc_payment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observation is bound to the view lifecycle, so it ends when the view is destroyed.
        // Because this runs in onViewCreated, onStart is called again each time the view is
        // recreated.
        viewModel.viewState.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
    }
}
