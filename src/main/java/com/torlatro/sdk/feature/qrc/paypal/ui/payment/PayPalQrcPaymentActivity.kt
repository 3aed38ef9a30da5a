/*
 * Keeps a deprecated entry point for QR payments. fromResult turns a completed result whose
 * payload is a QrcPayment into a QrcPaymentPayload. IntentBuilder collects amount, reference and
 * appearance through chained setters. build then picks a PayPal or Venmo payment action and hands
 * it to ActionUtils.charge to get the Intent.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcType
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.feature.qrc.ui.payment.toQrcPaymentPayload
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Payment
import com.torlatro.sdk.ui.TorlatroResult

@Deprecated("replaced with PayPalQrcPaymentContainer")
public class PayPalQrcPaymentActivity {
    public companion object {
        @JvmStatic
        public fun fromResult(result: TorlatroResult.Completed<*>): QrcPaymentPayload =
            when (val payment = result.payload as? QrcPayment) {
                null -> throw IllegalArgumentException("Payload is not PayPal Qrc Payment")
                else -> payment.toQrcPaymentPayload()
            }
    }

    @Deprecated("use torlatro paypal or venmo action classes directly")
    public class IntentBuilder(private val context: Context) {
        private var amount: Long? = null
        private var reference: String? = null
        /**
         * Defaults to PayPal, so build creates a PayPal action unless appearance is called.
         */
        private var appearance: PayPalQrcType = PayPalQrcType.PayPal

        public fun appearance(type: PayPalQrcType): IntentBuilder =
            apply {
                appearance = type
            }

        public fun amount(amount: Long): IntentBuilder =
            apply {
                this.amount = amount
            }

        public fun reference(reference: String): IntentBuilder =
            apply {
                // Only the length is checked: 128 characters pass, 129 throw, and an empty string
                // is accepted.
                if (reference.length > 128) {
                    throw IllegalArgumentException("Reference should be up to 128 chars long")
                } else {
                    this.reference = reference
                }
            }

        public fun build(): Intent {
            // Copying the mutable properties into locals lets the null checks smart-cast them to
            // non-null for the action constructors.
            val amount = amount
            val reference = reference

            if (amount == null) {
                throw IllegalArgumentException("Amount is mandatory")
            } else if (reference == null) {
                throw IllegalArgumentException("Reference is mandatory")
            } else {
                val action: Payment = when (appearance) {
                    PayPalQrcType.PayPal -> PayPalQrcAction.Payment(amount, reference)
                    PayPalQrcType.Venmo -> VenmoQrcAction.Payment(amount, reference)
                }

                return ActionUtils.charge(action, context)
            }
        }
    }
}
