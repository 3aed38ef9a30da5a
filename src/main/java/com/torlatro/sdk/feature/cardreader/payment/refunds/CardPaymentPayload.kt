package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.Currency
import java.util.Date

/**
 * A card payment as the backend returns it for a refund: what it was, and whether it may still be
 * refunded.
 */
@Parcelize
data class CardPaymentPayload(
    val transactionId: String,
    val amount: Long,
    val cardPaymentUUID: String,
    val isRefundable: Boolean,
    val currency: Currency,
    val date: Date,
    val cardType: String?,
    val readerId: String?,
    val cardLastDigits: String?,
    val entryMode: String?,
    val applicationName: String?,
    val nrOfInstallments: Int,
    val referenceId: String? = null,
) : Parcelable {
    /**
     * The same payment with the refundable flag the backend gave for it.
     */
    constructor(payment: CardPaymentPayload, isRefundable: Boolean) : this(
        payment.transactionId, payment.amount, payment.cardPaymentUUID, isRefundable, payment.currency, payment.date,
        payment.cardType, payment.readerId, payment.cardLastDigits, payment.entryMode, payment.applicationName,
        payment.nrOfInstallments, payment.referenceId,
    )
}

/**
 * The result of a refund.
 */
@Parcelize
data class RefundPayload(
    val originalAmount: Long,
    val refundedAmount: Long,
    val cardPaymentUUID: String,
    val cardType: String?,
    val maskedPAN: String?,
) : Parcelable
