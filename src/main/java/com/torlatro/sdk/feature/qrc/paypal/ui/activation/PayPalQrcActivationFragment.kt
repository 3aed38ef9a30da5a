/*
 * Shows the PayPal activation pages, the activate action, the toggle and a details bottom sheet
 * inside the container. It shares the activity-scoped view model with PayPalQrcActivationContainer
 * and maps its observed states to the base class callbacks. User actions such as activate clicks,
 * page changes and switch changes are forwarded back to the view model.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import android.os.Bundle
import android.view.View

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerContent
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationBottomSheetContentView
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

internal class PayPalQrcActivationFragment : ActivationFragment() {

    override val fragmentResources = PayPalActivationFragmentResources

    /**
     * This delegate is declared without a factory. The container's delegate is the one that
     * supplies PayPalQrcActivationViewModel.Factory.
     */
    private val viewModel: PayPalQrcActivationViewModel by activityViewModels()

    /**
     * Only the not activated, activating and activated states drive this fragment. Any other state
     * is ignored here.
     */
    private val observer = Observer<QrcActivationViewState> {
        when (it) {
            is QrcActivationViewState.NotActivated -> {
                onNotActivated(it.error)
            }
            is QrcActivationViewState.Activating -> {
                onActivating(it.subtitleStep)
            }
            is QrcActivationViewState.Activated -> {
                onActivated(it.enabled)
            }
            else -> Unit
        }
    }

    /**
     * Passes the clicked link type to the view model's onLinkClick and opens whatever it returns
     * through the base class.
     */
    private val bottomSheetContentListener = object : QrcActivationBottomSheetContentView.Listener {
        override fun onLinkClick(type: QrcLinkType) {
            onOpenLink(viewModel.onLinkClick(type))
        }
    }

    /**
     * Built on access, so every onCreateBottomSheetContentView call gets a new view. The access
     * needs the fragment attached because of requireContext.
     */
    private val bottomSheetContentView: QrcActivationBottomSheetContentView get() = run {
        QrcActivationBottomSheetContentView.create(
            requireContext(),
            getString(fragmentResources.activationDetailsTitle),
            viewModel.detailsBody,
        ).apply {
            setListener(this@PayPalQrcActivationFragment, bottomSheetContentListener)
        }
    }

    override fun onCreateBottomSheetContentView(): QrcActivationBottomSheetContentView {
        return bottomSheetContentView
    }

    /**
     * This is read from the view model on each access rather than stored.
     */
    override val activationPagerContent: ActivationPagerContent get() = viewModel.activationPagerContent

    override fun onActivateClicked() {
        viewModel.onActivateClick()
    }

    override fun onBottomSheetExpanded() {
        viewModel.onBottomSheetExpanded()
    }

    override fun onPageChanged(position: Int, isLastPage: Boolean) {
        viewModel.onPageChanged(position, isLastPage)
    }

    override fun onSwitchChanged(isChecked: Boolean) {
        viewModel.onSwitchChanged(isChecked)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with the view lifecycle owner keeps callbacks from reaching a destroyed view.
        viewModel.viewState.observe(viewLifecycleOwner, observer)
    }
}
