/*
 * Hosts the Venmo activation flow as a container fragment. It inflates the shared payment
 * container layout, supplies VenmoQrcActivationFragment as the inner page, and passes each view
 * state from an activity-scoped VenmoQrcActivationViewModel to setState. Once the view exists, it
 * subscribes to viewState and then calls onStart on the view model.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.torlatro.sdk.feature.qrc.ui.activation.ActivationContainerResources
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState
import com.torlatro.sdk.feature.qrc.venmo.R
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils

/**
 * Built once at file level and shared by every container instance; it carries only the payment
 * method name.
 */
private val venmoQrcActivationResources = ActivationContainerResources(R.string.venmo_qrc_payment_method_name)

open class VenmoQrcActivationContainer : QrcActivationFragment() {

	companion object {

		fun newIntent(context: Context): Intent = ActionUtils.show(VenmoQrcAction.Activation, context)
	}

	override val containerResources = venmoQrcActivationResources

	// Activity scope makes this the same instance that VenmoQrcActivationFragment gets without a
	// factory; only this side passes the Factory.
	private val viewModel by activityViewModels<VenmoQrcActivationViewModel> { VenmoQrcActivationViewModel.Factory() }

	// Held as a field so the same observer object is registered each time the view is created.
	private val observer = Observer<QrcActivationViewState> { setState(it) }

	override fun onCreateActivationFragment(): ActivationFragment {
		return VenmoQrcActivationFragment()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.qrc_payment_container, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Tied to viewLifecycleOwner, so updates stop when the view is destroyed; onStart runs
		// again each time the view is recreated.
		viewModel.viewState.observe(viewLifecycleOwner, observer)
		viewModel.onStart()
	}
}
