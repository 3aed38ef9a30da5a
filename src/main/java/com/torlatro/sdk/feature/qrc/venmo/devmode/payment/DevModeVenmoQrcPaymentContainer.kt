/*
 * Plugs the Venmo fake payment screen into the shared dev-mode payment container, which builds the
 * screen through onCreatePaymentFragment.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment

/**
 * The dev-mode Venmo QR code payment: a list of fake outcomes instead of a real payment.
 */
class DevModeVenmoQrcPaymentContainer : DevModeQrcPaymentContainer() {
    override fun onCreatePaymentFragment(): DevModeQrcPaymentFragment = DevModeVenmoQrcPaymentFragment()
}
