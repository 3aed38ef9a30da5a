/*
 * Defines the contracts that card payment and refund actions fulfil on top of the shared Action,
 * Payment and Refund types. CardPayment only exposes the data a payment flow reads, while
 * CardRefund also supplies a default validate that checks the refund is tied to a payment.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.Payment
import com.torlatro.sdk.features.Refund

interface CardAction : Action {

    /**
     * Implemented by CardReaderAction.Payment and CardReaderAction.OfflinePayment, which differ
     * only in their default processingMode.
     */
    interface CardPayment : CardAction, Payment {
        val amount: Long
        val reference: TransactionReference
        val processingMode: ProcessingMode
        val readerPaymentProperties: ReaderPaymentProperties
        val hasAlternatives: Boolean
        val enableInstallments: Boolean
        val tippingConfiguration: InternalTippingConfiguration?
    }

    interface CardRefund : CardAction, Refund {
        val amount: Long
        val paymentReferenceId: String?
        val refundReference: TransactionReference

        /**
         * Succeeds only when paymentReferenceId is set. A null id returns a failed Result holding
         * an IllegalArgumentException, and the amount is not checked here.
         */
        override fun validate(): Result<Unit> {
            if (paymentReferenceId == null) {
                return Result.failure(IllegalArgumentException("paymentReferenceId must be set"))
            }
            return Result.success(Unit)
        }
    }
}
