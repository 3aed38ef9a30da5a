/*
 * Defines the PayPal container resources under a fixed JVM class name, with the payment method
 * name as the only argument.
 */
@file:JvmName("PayPalQrcActivationContainerKt")

package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationContainerResources

internal val payPalQrcActivationResources = ActivationContainerResources(
    R.string.paypal_qrc_payment_method_name,
)
