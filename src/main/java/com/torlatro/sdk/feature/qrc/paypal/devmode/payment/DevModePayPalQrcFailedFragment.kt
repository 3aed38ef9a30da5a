/*
 * The dev-mode failed screen, using the resources of the PayPal failed screen.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcFailedFragment
import com.torlatro.sdk.feature.qrc.paypal.ui.payment.payPalFailedFragmentResources

internal class DevModePayPalQrcFailedFragment : DevModeQrcFailedFragment() {
    /**
     * The same resources as the PayPal payment UI's failed screen, so both look alike.
     */
    override val fragmentResources = payPalFailedFragmentResources
}
