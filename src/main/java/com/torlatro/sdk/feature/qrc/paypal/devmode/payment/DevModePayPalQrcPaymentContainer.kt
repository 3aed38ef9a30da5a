/*
 * Plugs the PayPal dev-mode payment fragment into the shared dev-mode container.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment

/**
 * The dev-mode PayPal QR code payment: a list of fake outcomes instead of a real payment.
 */
class DevModePayPalQrcPaymentContainer : DevModeQrcPaymentContainer() {
    /**
     * Returns a new fragment on each call.
     */
    override fun onCreatePaymentFragment(): DevModeQrcPaymentFragment = DevModePayPalQrcPaymentFragment()
}
