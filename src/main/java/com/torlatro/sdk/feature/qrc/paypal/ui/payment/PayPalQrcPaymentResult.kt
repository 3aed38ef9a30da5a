/*
 * Models the three outcomes a PayPal QR payment can end with, as Parcelable values that can be put
 * in a Bundle or Intent. Completed carries a payload and Failed a reason, each also typed as the
 * matching TorlatroResult, while Canceled carries nothing.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.ui.payment.PayPalQrcPaymentFailureReason
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize

public sealed class PayPalQrcPaymentResult : Parcelable {
    public companion object {}

    override fun toString(): String = "PayPalQrcPaymentResult"

    @Suppress("CreatorContainsAbstractMember")
    @Parcelize
    public class Completed(override val payload : QrcPaymentPayload) : PayPalQrcPaymentResult(),
        TorlatroResult.Completed<QrcPaymentPayload> {
        /**
         * Prefixes the parent's fixed name, giving "PayPalQrcPaymentResult#Completed", so the
         * payload is not in the string.
         */
        override fun toString(): String = "${super.toString()}#Completed"
    }

    @Parcelize
    public class Failed(override val reason: PayPalQrcPaymentFailureReason) : PayPalQrcPaymentResult(),
        TorlatroResult.Failed {
        override fun toString(): String = "${super.toString()}#Failed"
    }

    @Parcelize
    public class Canceled : PayPalQrcPaymentResult() {
        override fun toString(): String = "${super.toString()}#Canceled"
    }
}
