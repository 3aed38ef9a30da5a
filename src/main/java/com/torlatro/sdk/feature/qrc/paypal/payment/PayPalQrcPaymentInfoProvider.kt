/*
 * Texts for the PayPal payment info screen, built by create from the user module and the context.
 */
package com.torlatro.sdk.feature.qrc.paypal.payment

import android.content.Context
import com.torlatro.sdk.core.user.UserModule

/**
 * The PayPal payment info texts for the merchant's country.
 */
interface PayPalQrcPaymentInfoProvider {
    val learnMoreBody: String
    val learnMoreFooter: String

    /**
     * The receiver of create.
     */
    companion object
}

fun PayPalQrcPaymentInfoProvider.Companion.create(userModule: UserModule, context: Context): PayPalQrcPaymentInfoProvider =
    PayPalQrcPaymentInfoProviderImpl(userModule, context)
