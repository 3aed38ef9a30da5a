/*
 * Parcelable outcome of a Venmo QR refund: either Completed with the QrcRefund or Failed with a
 * VenmoQrcRefundFailureReason. Each subclass writes its single payload as a nested Parcelable, and
 * its CREATOR reads that one value back with the subclass's class loader, so the write and read
 * sides must stay in step.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRefundFailureReason
import com.torlatro.sdk.ui.TorlatroResult

sealed class VenmoQrcRefundResult : Parcelable {
    class Completed(override val payload: QrcRefund) :
        TorlatroResult.Completed<QrcRefund>, VenmoQrcRefundResult() {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Completed> {
                override fun createFromParcel(parcel: Parcel): Completed =
                    Completed(parcel.readParcelable<QrcRefund>(Completed::class.java.classLoader)!!)

                override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(payload, flags)
        }

        /**
         * super resolves to VenmoQrcRefundResult.toString, giving
         * "VenmoQrcRefundResult#Completed"; Failed yields "VenmoQrcRefundResult#Failed" the same
         * way.
         */
        override fun toString(): String = super.toString() + "#Completed"
    }

    class Failed(override val reason: VenmoQrcRefundFailureReason) :
        TorlatroResult.Failed, VenmoQrcRefundResult() {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Failed> {
                override fun createFromParcel(parcel: Parcel): Failed =
                    Failed(parcel.readParcelable<VenmoQrcRefundFailureReason>(Failed::class.java.classLoader)!!)

                override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(reason, flags)
        }

        override fun toString(): String = super.toString() + "#Failed"
    }

    override fun toString(): String = "VenmoQrcRefundResult"
}
