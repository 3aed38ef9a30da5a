/*
 * Renders the Venmo activation page. It maps view states from the activity-scoped
 * VenmoQrcActivationViewModel onto the base ActivationFragment handlers, and forwards user input
 * back to that view model: the switch, the activate button, bottom sheet links and sheet
 * expansion. The page supplies one illustrated pager item and Venmo strings from
 * VenmoActivationFragmentResources, and builds a details bottom sheet with clickable links. It
 * starts observing only after super.onViewCreated has run.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import illustration.Illustration

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerContent
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerItem
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationBottomSheetContentView
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.venmo.R

class VenmoQrcActivationFragment : ActivationFragment() {

	/**
	 * Reads the same activity-scoped instance as VenmoQrcActivationContainer, which is the side
	 * that passes a Factory.
	 */
	private val viewModel by activityViewModels<VenmoQrcActivationViewModel>()

	private val observer = Observer<QrcActivationViewState> { state ->
		Log.i("###", "State is $state")
		// Only NotActivated, Activating and Activated change this page; any other state is ignored
		// here.
		when (state) {
			is QrcActivationViewState.NotActivated -> onNotActivated(state.error)
			is QrcActivationViewState.Activating -> onActivating(state.subtitleStep)
			is QrcActivationViewState.Activated -> onActivated(state.enabled)
			else -> Unit
		}
	}

	/**
	 * Declared as a getter, so a new single-item ActivationPagerContent is built on every access.
	 */
	override val activationPagerContent get() = ActivationPagerContent(
		listOf(
			ActivationPagerItem(
				R.string.venmo_qrc_activation_image_text,
				Illustration.KLARNA_TORLATRO_2
			)
		)
	)

	override fun onSwitchChanged(isChecked: Boolean) {
		viewModel.onSwitchChanged(isChecked)
	}

	override fun onActivateClicked() {
		viewModel.onActivateClick()
	}

	override val fragmentResources = VenmoActivationFragmentResources

	private val bottomSheetContentListener = object : QrcActivationBottomSheetContentView.Listener {
		override fun onLinkClick(type: QrcLinkType) {
			// The view model maps the link type to a result, which is passed straight to
			// onOpenLink.
			viewModel.onLinkClick(type).let(::onOpenLink)
		}
	}

	/**
	 * Built on access because requireContext throws before the fragment is attached; a new view
	 * is built on each call.
	 */
	private val bottomSheetContentView get() = run {
		QrcActivationBottomSheetContentView.create(
			requireContext(),
			getString(VenmoActivationFragmentResources.activationDetailsTitle),
			getString(VenmoActivationFragmentResources.activationDetailsBody)
		).apply { setListener(this@VenmoQrcActivationFragment, bottomSheetContentListener) }
	}

	override fun onCreateBottomSheetContentView(): View = bottomSheetContentView

	override fun onPageChanged(position: Int, isLastPage: Boolean) {

	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Bound to viewLifecycleOwner, so state updates stop when this page's view is destroyed.
		viewModel.viewState.observe(viewLifecycleOwner, observer)
	}

	override fun onBottomSheetExpanded() {
		viewModel.onBottomSheetExpanded()
	}
}
