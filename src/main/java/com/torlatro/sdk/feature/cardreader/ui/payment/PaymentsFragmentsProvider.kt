/*
 * Lets a provider claim payment states by supplying a fragment for them, and choose the
 * transitions between fragment classes.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.transition.Transition
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

internal interface PaymentsFragmentsProvider {
    /**
     * from is null when no fragment was shown before; returning null means no transition.
     */
    fun onCreateEnterTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>,
    ): Transition?

    fun onCreateExitTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>,
    ): Transition?

    fun onCreateFragmentContainer(
        context: Context,
        state: PaymentViewModel.State,
    ): Pair<Class<out Fragment>, () -> Fragment>?
}
