/*
 * Builds the next payment screen for a transaction state by asking the registered providers.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

internal class PaymentsFragmentsFactoryImpl(
    private val providers: List<PaymentsFragmentsProvider>,
) :
    PaymentsFragmentsFactory {
    /**
     * Providers are tried in list order, and the first one returning a fragment wins. If no
     * provider handles the state, the result is null. The enter transition is built right away
     * from the current class to the new one.
     */
    override fun onCreateFragmentContainer(
        context: Context,
        current: Class<out Fragment>?,
        state: PaymentViewModel.State,
    ): FragmentContainer? =
        providers.firstNotNullOfOrNull { provider ->
            provider.onCreateFragmentContainer(context, state)?.let { provider to it }
        }?.let { (provider, triple) ->
            FragmentContainer(
                triple.first,
                triple.second,
                provider.onCreateEnterTransition(context, current, triple.first),
            ) {
                // Deferred until the following fragment is known; the new fragment is passed as
                // from, and the class that replaces it as to.
                provider.onCreateExitTransition(context, triple.first, it)
            }
        }
}
