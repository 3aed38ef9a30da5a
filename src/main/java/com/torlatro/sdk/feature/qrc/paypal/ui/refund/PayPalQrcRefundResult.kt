/*
 * Carries the outcome of a PayPal QR-code refund as a sealed Parcelable type. It has one case
 * holding a QrcRefund and one holding a PayPalQrcRefundFailureReason. Each case writes exactly one
 * nested Parcelable, and its CREATOR reads exactly that one back, so the two must change together.
 * Each case also implements the matching TorlatroResult interface, which exposes its payload or
 * reason to code that handles results generically.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.ui.TorlatroResult

sealed class PayPalQrcRefundResult : Parcelable {
    /**
     * Subclasses append to this base, so Completed prints "PayPalQrcPaymentResult#Completed"; the
     * payload is never included.
     */
    override fun toString(): String {
        return "PayPalQrcPaymentResult"
    }

    class Completed(override val payload: QrcRefund) : PayPalQrcRefundResult(), TorlatroResult.Completed<QrcRefund> {
        override fun toString(): String {
            return super.toString() + "#Completed"
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // writeParcelable records the payload's class name so that readParcelable can find the
            // matching creator.
            dest.writeParcelable(payload, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Completed> {
                // Resolves the payload class through Completed's class loader; the !! turns a null
                // read into a NullPointerException rather than a Completed with no payload.
                override fun createFromParcel(parcel: Parcel) = Completed(parcel.readParcelable(Completed::class.java.classLoader)!!)

                override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
            }
        }
    }

    class Failed(override val reason: PayPalQrcRefundFailureReason) : PayPalQrcRefundResult(), TorlatroResult.Failed {
        override fun toString(): String {
            return super.toString() + "#Failed"
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Failed> {
                // Mirrors Completed's creator, so the reason read back must be non-null.
                override fun createFromParcel(parcel: Parcel) = Failed(parcel.readParcelable(Failed::class.java.classLoader)!!)

                override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
            }
        }
    }
}
