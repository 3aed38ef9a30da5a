/*
 * Turns the generic retrieve failure reason into the matching PayPal QRC reason, a new instance on
 * each call; Java calls it on PayPalQrcRetrieveFailureReasonKt.
 */
@file:JvmName("PayPalQrcRetrieveFailureReasonKt")

package com.torlatro.sdk.feature.qrc.paypal.refund

import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason

/**
 * The when has no else branch, so adding a RetrieveFailureReason subtype breaks compilation here
 * until it gets a mapping.
 */
public fun RetrieveFailureReason.toPayPalQrcRetrieveFailureReason(): PayPalQrcRetrieveFailureReason =
    when (this) {
        is RetrieveFailureReason.NetworkError -> PayPalQrcRetrieveFailureReason.NetworkError()
        is RetrieveFailureReason.NotAuthenticated -> PayPalQrcRetrieveFailureReason.NotAuthenticated()
        is RetrieveFailureReason.NotAuthorized -> PayPalQrcRetrieveFailureReason.NotAuthorized()
        is RetrieveFailureReason.NotFound -> PayPalQrcRetrieveFailureReason.NotFound()
        is RetrieveFailureReason.TechnicalError -> PayPalQrcRetrieveFailureReason.TechnicalError()
    }
