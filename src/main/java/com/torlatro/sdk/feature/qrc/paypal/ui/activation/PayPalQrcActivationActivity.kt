/*
 * Builds an Intent for the QR code activation screen of either PayPal or Venmo. It picks the
 * action from the chosen appearance and delegates to ActionUtils.show. Both the class and its
 * builder are deprecated at error level, so Kotlin callers cannot compile against them.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import android.content.Context
import android.content.Intent

import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcType
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils

@Deprecated(
    "Use torlatro.payments.showQRCActivationActivity() instead.",
    ReplaceWith("torlatro.payments"),
    level = DeprecationLevel.ERROR,
)
class PayPalQrcActivationActivity() {

    @Deprecated(
        "Use torlatro.payments instead.",
        ReplaceWith("torlatro.payments"),
        level = DeprecationLevel.ERROR,
    )
    class IntentBuilder(private val context: Context) {

        /**
         * The builder defaults to PayPal when appearance is never called.
         */
        private var appearance = PayPalQrcType.PayPal

        fun appearance(appearance: PayPalQrcType) = apply {
            this.appearance = appearance
        }

        fun build(): Intent {
            // Any appearance other than PayPal maps to the Venmo action.
            val action = if (appearance == PayPalQrcType.PayPal) {
                PayPalQrcAction.Activation
            } else {
                VenmoQrcAction.Activation
            }

            return ActionUtils.show(action, context)
        }
    }
}
