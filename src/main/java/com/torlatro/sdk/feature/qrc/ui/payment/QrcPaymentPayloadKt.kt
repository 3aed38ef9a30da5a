/*
 * Turns a payment model into the parcelable payload.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.model.toQrcPaymentType

/**
 * A null type becomes PayPal, and a given referenceId wins; otherwise the payment's own reference
 * must be non-null, or this throws NullPointerException.
 */
public fun QrcPayment.toQrcPaymentPayload(referenceId: String? = null): QrcPaymentPayload =
    QrcPaymentPayload(
        type = type?.toQrcPaymentType() ?: QrcPaymentType.PayPal,
        amount = amount,
        reference = referenceId ?: reference!!,
        transactionId = uuid,
        referenceNumber = details?.transactionId,
    )
