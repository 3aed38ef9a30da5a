/*
 * Maps each of the four legacy tipping styles onto an InternalTippingConfiguration that holds one
 * internal reader style and one PayPal reader style.
 */
package com.torlatro.sdk.feature.cardreader.payment

@Deprecated("")
enum class TippingStyle {
    None,
    Default,
    Amount,
    Percentage,
    ;

    fun toTippingConfiguration() = InternalTippingConfiguration(
        torlatroReaderTippingStyle = when (this) {
            Default -> InternalTorlatroReaderTippingStyle.Default
            Amount -> InternalTorlatroReaderTippingStyle.Amount
            Percentage -> InternalTorlatroReaderTippingStyle.Percentage
            None -> InternalTorlatroReaderTippingStyle.None
        },
        payPalReaderTippingStyle = when (this) {
            Default -> PayPalReaderTippingStyle.Default
            Amount -> PayPalReaderTippingStyle.CustomAmount
            Percentage -> PayPalReaderTippingStyle.PredefinedPercentage()
            None -> PayPalReaderTippingStyle.None
        },
    )
}
