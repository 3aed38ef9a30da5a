/*
 * Holds the feature ID; an instance marks PayPal registration as done.
 */
package com.torlatro.sdk.feature.qrc.paypal

class PayPalQrcFeatureDelegate {
    companion object {
        const val ID = "PayPalQRC"
    }
}
