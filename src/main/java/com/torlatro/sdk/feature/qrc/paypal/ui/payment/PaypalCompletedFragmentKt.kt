/*
 * Holds the resources for the PayPal completed screen, which is only the payment-approved string.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragmentResources

val payPalCompletedFragmentResources = CompletedFragmentResources(
    R.string.paypal_qrc_payment_approved,
)
