package com.torlatro.sdk.feature.qrc.paypal.ui

/**
 * The payment method that the legacy intent builders open.
 */
enum class PayPalQrcType { PayPal, Venmo }
