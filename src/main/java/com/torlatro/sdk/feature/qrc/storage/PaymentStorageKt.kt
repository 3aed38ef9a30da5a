/*
 * Builds a payment storage for a QR payment type, giving PayPal and Venmo separate private
 * preferences files so their flags stay apart.
 */
@file:JvmName("PaymentStorageKt")

package com.torlatro.sdk.feature.qrc.storage

import android.content.Context
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

private const val PREF_NAME_PAYPAL = "zalsaVel-Go-PayPalQrc-Sdk-Storage"
private const val PREF_NAME_VENMO = "zalsaVel-Go-VenmoQrc-Sdk-Storage"
private const val KEY_SHOW_PAYMENT_INFO = "KEY_SHOW_PAYMENT_INFO"

fun PaymentStorage.Companion.create(
    paymentType: QrcPaymentType,
    context: Context,
    userModule: UserModule
): PaymentStorage {
    return when (paymentType) {
        QrcPaymentType.PayPal -> PREF_NAME_PAYPAL
        QrcPaymentType.Venmo -> PREF_NAME_VENMO
        // Klarna has no preferences file here, so asking for it fails at creation with an
        // IllegalArgumentException.
        QrcPaymentType.Klarna -> throw IllegalArgumentException("Can't handle payment type $paymentType in PaymentStorageImpl")
    }.let {
        PaymentStorageImpl(
            userModule,
            context.getSharedPreferences(
                it,
                Context.MODE_PRIVATE
            )
        )
    }
}
