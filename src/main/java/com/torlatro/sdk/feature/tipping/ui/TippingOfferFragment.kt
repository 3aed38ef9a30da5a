/*
 * Shows a tip offer screen and forwards the user's choice to a `TippingViewModel` shared with the
 * host activity. The toolbar back button sends Cancel, and the two buttons send accept or decline
 * intents. The fragment observes the view model's state and redraws the total amount only when the
 * state is `OfferTipping`. A high-contrast theme turns off animation in the presentation area and
 * tints the navigation icon.
 */
package com.torlatro.sdk.feature.tipping.ui

import views.setAnimationEnabled
import formatting.CurrencyFormatter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor

import java.util.Locale

class TippingOfferFragment : Fragment() {

    /**
     * Scoped to the host activity, so intents sent here reach the same instance that other
     * fragments in that activity use.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    /**
     * Assigned in onViewCreated, so reading these earlier throws.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var presentationArea: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_tipping_offer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        totalAmountComponent = view.findViewById(R.id.totalAmount)
        presentationArea = view.findViewById(R.id.presentation_area)

        presentationArea.setAnimationEnabled(!requireContext().theme.isHighContrast())

        toolbar.setNavigationOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.Cancel)
        }
        if (requireContext().theme.isHighContrast()) {
            // The icon is tinted only under high contrast; if the icon is null, the safe call
            // skips the tint.
            val onPrimary =
                requireContext().theme.obtainColor(R.attr.contrast_color_on_primary, 0)
            toolbar.navigationIcon?.setTint(onPrimary)
        }

        view.findViewById<Button>(R.id.tipping_add_tip).setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.AcceptTippingOffer)
        }

        view.findViewById<Button>(R.id.tipping_skip_tip).setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.DeclineTippingOffer)
        }

        // Bound to the view's lifecycle so updates stop when the view is destroyed; other states
        // leave the last shown amount in place.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is TippingViewModel.State.OfferTipping) {
                onOfferTipping(state)
            }
        }
    }

    private fun onOfferTipping(state: TippingViewModel.State.OfferTipping) {
        // Formatted with the device's default locale on each update.
        totalAmountComponent.setOttoAmount(
            CurrencyFormatter.Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
                .build().format(state.amount)
        )
    }

    companion object {
        fun newInstance() = TippingOfferFragment()
    }
}
