/*
 * Holds the Venmo payment method name and info string resources that the shared payment fragment
 * displays.
 */
@file:JvmName("VenmoQrcPaymentFragmentKt")

package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

internal val venmoPaymentFragmentResources = PaymentFragmentResources(R.string.venmo_qrc_payment_method_name, R.string.venmo_qrc_payment_info_about)
