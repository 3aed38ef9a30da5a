/*
 * Torlatro reader tipping styles; None turns that reader's tipping off.
 */
package com.torlatro.sdk.feature.cardreader.payment

enum class InternalTorlatroReaderTippingStyle {
    None,
    Default,
    Amount,
    Percentage,
    SDKConfigured,
}
