/*
 * Maps a payment view model state to the fragment container to show, given the class of the screen
 * on display. It returns null when it gives no container for the state.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

/**
 * Picks the screen of a payment state, with its transitions from the [current] screen.
 */
internal interface PaymentsFragmentsFactory {
    fun onCreateFragmentContainer(
        context: Context,
        current: Class<out Fragment>?,
        state: PaymentViewModel.State,
    ): FragmentContainer?

    companion object {
        /**
         * The first of [providers] that knows a state gives its screen.
         */
        fun create(providers: List<PaymentsFragmentsProvider>): PaymentsFragmentsFactory =
            PaymentsFragmentsFactoryImpl(providers)
    }
}
