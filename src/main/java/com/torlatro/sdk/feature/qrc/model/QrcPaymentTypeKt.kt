/*
 * Converts between this module's payment types and the PaymentType entity, in both directions.
 */
@file:JvmName("QrcPaymentTypeKt")

package com.torlatro.sdk.feature.qrc.model

import com.torlatro.android.entities.PaymentType

/**
 * Exhaustive over the sealed class, so adding a type forces a new branch here.
 */
internal fun QrcPaymentType.toPaymentType(): PaymentType = when (this) {
    QrcPaymentType.PayPal -> PaymentType.PAYPAL
    QrcPaymentType.Venmo -> PaymentType.VENMO
    QrcPaymentType.Klarna -> PaymentType.KLARNA
}

/**
 * Matching ignores case; null or any unrecognised string falls back to PayPal, so parsing never
 * fails.
 */
internal fun String?.toQrcPaymentType(): QrcPaymentType = when (this?.lowercase()) {
    PaymentType.VENMO.value.lowercase() -> QrcPaymentType.Venmo
    PaymentType.KLARNA.value.lowercase() -> QrcPaymentType.Klarna
    PaymentType.PAYPAL.value.lowercase() -> QrcPaymentType.PayPal
    else -> QrcPaymentType.PayPal
}
