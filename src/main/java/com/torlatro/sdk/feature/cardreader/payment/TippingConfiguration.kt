package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Public tipping setup; both styles default to None.
 */
@Parcelize
data class TippingConfiguration(
    val torlatroReaderTippingStyle: TorlatroReaderTippingStyle = TorlatroReaderTippingStyle.None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle = PayPalReaderTippingStyle.None,
) : Parcelable {

    /**
     * Only the Torlatro style is converted to an internal type; the PayPal style is passed through
     * unchanged.
     */
    fun toInternalTippingConfiguration(): InternalTippingConfiguration =
        InternalTippingConfiguration(
            torlatroReaderTippingStyle.toInternalTorlatroReaderTippingStyle(),
            payPalReaderTippingStyle
        )

    private fun TorlatroReaderTippingStyle.toInternalTorlatroReaderTippingStyle(): InternalTorlatroReaderTippingStyle {
        // This when has no else branch, so a new TorlatroReaderTippingStyle value will not compile
        // until it is mapped here.
        return when (this) {
            TorlatroReaderTippingStyle.Default -> InternalTorlatroReaderTippingStyle.Default
            TorlatroReaderTippingStyle.Amount -> InternalTorlatroReaderTippingStyle.Amount
            TorlatroReaderTippingStyle.Percentage -> InternalTorlatroReaderTippingStyle.Percentage
            TorlatroReaderTippingStyle.None -> InternalTorlatroReaderTippingStyle.None
        }
    }
}
