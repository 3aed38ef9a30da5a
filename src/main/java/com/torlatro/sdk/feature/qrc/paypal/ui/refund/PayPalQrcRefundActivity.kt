/*
 * Builds the launch Intent for a QR-code refund and reads the refunded payload back from a
 * finished result. IntentBuilder collects an amount and two references. build turns them into a
 * PayPal or Venmo refund action and passes it to ActionUtils.refund. The companion's fromResult
 * works the other way and pulls a QrcRefund out of a completed result. The setters can be chained
 * in any order, but build must come last, and it throws unless both references were set. Both
 * classes are marked DeprecationLevel.ERROR, so Kotlin code that refers to them does not compile;
 * their messages show the contract-based replacement.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcType
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult

@Deprecated(replaceWith = ReplaceWith("PayPalQrcRefundAction.Contract"), level = DeprecationLevel.ERROR, message = "Migrate in following way:\n" +
    "```\n" +
    "class RefundActivity : AppCompatActivity() {\n" +
    "  private val refundLauncher: ActivityResultLauncher<TorlatroActionInput> = registerForActivityResult(PayPalQrcRefundAction.Contract) { result: TorlatroActionResult ->\n" +
    "    val refund = PayPalQrcRefundAction.Contract.from(result)\n" +
    "  }\n" +
    "\n" +
    "  override fun onCreate(savedInstanceState: Bundle?) {\n" +
    "    super.onCreate(savedInstanceState)\n" +
    "    refundLauncher.launch(PayPalQrcRefundAction.Refund(amount = amount, reference = reference))\n" +
    "  }\n" +
    "}\n" +
    "```\n" +
    "Generic code:\n" +
    "```\n" +
    "<TorlatroAction, AnyPayload>.Contract\n" +
    "```\n"
)
class PayPalQrcRefundActivity {

    companion object {
        /**
         * Extracts payload from result
         *
         * @throws IllegalArgumentException when result has different payload
         */
        @JvmStatic
        fun fromResult(result: TorlatroResult.Completed<*>) =
            result.payload as? QrcRefund ?: throw IllegalArgumentException("Payload is not PayPal Qrc Refund")
    }

    @Deprecated(replaceWith = ReplaceWith("ActivityResultRegistry.registerForActivityResult(TorlatroAction.Refund<PayPalQrcAction.Refund, QrcRefund>(), {})"), level = DeprecationLevel.ERROR, message = "Migrate in following way:\n" +
        "```\n" +
        "class RefundActivity : AppCompatActivity() {\n" +
        "  private val refundLauncher: ActivityResultLauncher<TorlatroActionInput> = registerForActivityResult(TorlatroAction.Refund<PayPalQrcAction.Refund, QrcRefund>)) { result: TorlatroActionResult ->\n" +
        "    val payment = PayPalQrcRefundAction.from(result)\n" +
        "  }\n" +
        "\n" +
        "  override fun onCreate(savedInstanceState: Bundle?) {\n" +
        "    super.onCreate(savedInstanceState)\n" +
        "    refundLauncher.launch(PayPalQrcRefundAction.Refund(amount = amount, reference = reference))\n" +
        "  }\n" +
        "}\n" +
        "```\n" +
        "Generic code:\n" +
        "```\n" +
        "ActivityResultRegistry.registerForActivityResult(TorlatroAction<AnyAction, AnyPayload>, actionOutputContract: ActivityResultCallback<TorlatroResult<AnyPayload>>)\n" +
        "```\n"
    )
    /**
     * Holds mutable state read by build. build does not reset that state, so calling it again
     * reuses the same values.
     */
    class IntentBuilder(private val context: Context) {
        /**
         * Defaults to 0 and is not range-checked here, so a build without amount(...) passes 0 to
         * the action.
         */
        private var amount = 0L
        private var refundReference: String? = null
        private var paymentReference: String? = null
        /**
         * Decides which refund action build creates; it starts as PayPal.
         */
        private var appearance: PayPalQrcType = PayPalQrcType.PayPal

        fun amount(amount: Long) = this.apply { this.amount = amount }

        @Suppress("DEPRECATION_ERROR")
        fun reference(refundReference: String): IntentBuilder {
            // The limit is inclusive: a 128-char reference is accepted, while a 129-char one
            // throws and leaves any earlier reference in place.
            if (refundReference.length > 128) throw IllegalArgumentException("Reference should be up to 128 chars long")
            this.refundReference = refundReference
            return this
        }

        /**
         * Stored as given, without the length check that reference applies.
         */
        fun paymentReference(paymentReference: String) = this.apply { this.paymentReference = paymentReference }

        fun build(): Intent {
            // The payment reference is checked before the refund reference, so when both are
            // missing the exception names paymentReference.
            val paymentReference = this.paymentReference ?: throw IllegalArgumentException("paymentReference is mandatory")
            val refundReference = this.refundReference ?: throw IllegalArgumentException("Reference is mandatory")
            val amount = this.amount
            // Both branches pass the arguments in the same order: amount, then payment reference,
            // then refund reference.
            val action = if (appearance == PayPalQrcType.PayPal) {
                PayPalQrcAction.Refund(amount, paymentReference, refundReference)
            } else {
                VenmoQrcAction.Refund(amount, paymentReference, refundReference)
            }
            // The context and action go to ActionUtils.refund, which produces the Intent that is
            // returned.
            return ActionUtils.refund(action, context)
        }
    }
}
