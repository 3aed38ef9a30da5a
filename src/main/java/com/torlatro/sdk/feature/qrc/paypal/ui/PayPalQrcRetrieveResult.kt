/*
 * Represents the result of retrieving a QRC payment for PayPal as one of three parcelable
 * outcomes: completed with a payload, canceled, or failed with a PayPalQrcRetrieveFailureReason.
 * Completed and Failed each write their one Parcelable field with writeParcelable and read it back
 * with their own class loader, while Canceled writes only a marker int. The private constructor
 * allows only the nested classes here as subclasses.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRetrieveFailureReason
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.ui.TorlatroResult

public sealed class PayPalQrcRetrieveResult private constructor() : Parcelable {
    /**
     * Each subclass adds its case to this text, for example PayPalQrcRetrieveResult#Failed; the
     * payload and the reason are not included.
     */
    override fun toString(): String = "PayPalQrcRetrieveResult"

    public companion object

    /** QRC payment retrieval was completed. */
    public class Completed(public override val payload: QrcPaymentPayload) : PayPalQrcRetrieveResult(), TorlatroResult.Completed<QrcPaymentPayload>, Parcelable {
        override fun describeContents(): Int = 0
        override fun toString(): String = super.toString() + "#Completed"
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeParcelable(payload, flags)

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<Completed> = object : Parcelable.Creator<Completed> {
                // The !! throws if the parcel held a null payload, so a Completed cannot be
                // rebuilt without one.
                override fun createFromParcel(source: Parcel): Completed = Completed(source.readParcelable<QrcPaymentPayload?>(Completed::class.java.classLoader)!!)
                override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
            }
        }
    }

    /** QRC payment retrieval was canceled. */
    public class Canceled : PayPalQrcRetrieveResult(), Parcelable {
        override fun describeContents(): Int = 0
        override fun toString(): String = super.toString() + "#Canceled"
        /**
         * The marker int carries no meaning; createFromParcel reads it back so the parcel position
         * stays in step.
         */
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeInt(1)

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<Canceled> = object : Parcelable.Creator<Canceled> {
                override fun createFromParcel(source: Parcel): Canceled {
                    source.readInt()
                    return Canceled()
                }

                override fun newArray(size: Int): Array<Canceled?> = arrayOfNulls(size)
            }
        }
    }

    /** QRC payment retrieval has failed. */
    public class Failed(override val reason: PayPalQrcRetrieveFailureReason) : PayPalQrcRetrieveResult(), TorlatroResult.Failed, Parcelable {
        override fun describeContents(): Int = 0
        override fun toString(): String = super.toString() + "#Failed"
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeParcelable(reason, flags)

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<Failed> = object : Parcelable.Creator<Failed> {
                // readParcelable rebuilds the concrete reason subtype from the class name that
                // writeParcelable stored, using that subtype's CREATOR; a null reason throws at
                // the !!.
                override fun createFromParcel(source: Parcel): Failed = Failed(source.readParcelable(Failed::class.java.classLoader)!!)
                override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
            }
        }
    }
}
