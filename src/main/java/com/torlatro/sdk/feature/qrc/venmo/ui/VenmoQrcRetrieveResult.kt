package com.torlatro.sdk.feature.qrc.venmo.ui

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRetrieveFailureReason
import com.torlatro.sdk.ui.TorlatroResult

/**
 * The [VenmoQrcRetrieveResult] represents the result of a refund retrieve operation.
 * It is a sealed class that can be extended by several types of results, including
 * [Failed], [Canceled] and [Completed].
 *
 * @internal
 */
sealed class VenmoQrcRetrieveResult : Parcelable {

    override fun toString(): String = "VenmoQrcRetrieveResult"

    /**
     * [VenmoQrcRetrieveResult] type that contains a [reason] of type [VenmoQrcRetrieveFailureReason]
     * which represents the result of a `Failed` outcome for a refund retrieve payment operation.
     *
     * @property reason failure reason for the payment retrieve operation.
     */
    class Failed(
        override val reason: VenmoQrcRetrieveFailureReason
    ) : VenmoQrcRetrieveResult(), TorlatroResult.Failed, Parcelable {

        /**
         * Gives "VenmoQrcRetrieveResult#Failed", because super.toString() is the sealed class's
         * fixed name.
         */
        override fun toString(): String = super.toString() + "#" + Failed::class.java.simpleName

        override fun describeContents(): Int = 0

        /**
         * writeParcelable stores the reason's class name before its data, so createFromParcel can
         * rebuild the concrete subclass, such as NotFound.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeParcelable(
            reason, flags
        )

        /**
         * Creator for [Failed] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<Failed> {
            // Failed's class loader resolves the reason's class. A null read fails with
            // IllegalArgumentException instead of building a Failed with no reason.
            override fun createFromParcel(parcel: Parcel) = Failed(
                requireNotNull(parcel.readParcelable(Failed::class.java.classLoader))
            )

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    /**
     * [VenmoQrcRetrieveResult] type that represents a [Completed] payment holding a [QrcPaymentPayload]
     * instance containing all the payment properties.
     *
     * @property payload a [QrcPaymentPayload] instance, containing all the refund payment properties.
     */
    class Completed(
        override val payload: QrcPaymentPayload
    ) : VenmoQrcRetrieveResult(), TorlatroResult.Completed<QrcPaymentPayload>, Parcelable {

        override fun toString(): String = super.toString() + "#" + Completed::class.java.simpleName

        override fun describeContents(): Int = 0

        /**
         * Uses the same class-name-then-data format as Failed, which the creator below reads back.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeParcelable(payload, flags)

        /**
         * Creator for [Completed] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<Completed> {
            // Throws IllegalArgumentException when the payload reads back as null.
            override fun createFromParcel(parcel: Parcel) = Completed(
                requireNotNull(parcel.readParcelable(Completed::class.java.classLoader))
            )

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }
    }

    /**
     * [VenmoQrcRetrieveResult] type that represents a [Canceled] refund payment.
     */
    class Canceled : VenmoQrcRetrieveResult(), Parcelable {

        override fun toString(): String = super.toString() + "#" + Canceled::class.java.simpleName

        override fun describeContents(): Int = 0

        /**
         * Canceled holds no state. The int is read back and discarded in createFromParcel, so keep
         * both sides in step.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)

        /**
         * Creator for [Canceled] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(parcel: Parcel): Canceled {
                parcel.readInt()
                return Canceled()
            }

            override fun newArray(size: Int): Array<Canceled?> = arrayOfNulls(size)
        }
    }

    companion object
}
