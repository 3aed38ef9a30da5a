/*
 * Defines card payment failure reasons as a sealed hierarchy whose members can be passed in an
 * Android Parcel. Five of the reasons carry no data. Each of them writes a single int marker, and
 * its CREATOR reads that int back and discards it before creating a new instance, so writing and
 * reading stay balanced. TechnicalError instead writes its description and its transaction id as
 * two nullable strings and reads them back in the same order. Because the parent is sealed, a when
 * over CardFailureReason can cover every subclass without an else branch.
 */
package com.torlatro.sdk.feature.cardreader.payment.failure

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

sealed class CardFailureReason : FailureReason {
    class NotAuthorized : CardFailureReason() {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The marker value is never checked on read, and it exists only so that writeToParcel
            // and createFromParcel move the parcel position by the same amount.
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel): NotAuthorized {
                // Consumes the marker that writeToParcel wrote, so the parcel position moves past
                // this object.
                parcel.readInt()
                return NotAuthorized()
            }

            /**
             * Sized for the framework's typed-array creation, and every slot starts as null.
             */
            override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)
        }
    }

    class BelowMinimum : CardFailureReason() {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<BelowMinimum> {
            override fun createFromParcel(parcel: Parcel): BelowMinimum {
                parcel.readInt()
                return BelowMinimum()
            }

            override fun newArray(size: Int): Array<BelowMinimum?> {
                return arrayOfNulls(size)
            }
        }
    }

    class AboveMaximum : CardFailureReason() {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<AboveMaximum> {
            override fun createFromParcel(parcel: Parcel): AboveMaximum {
                parcel.readInt()
                return AboveMaximum()
            }

            override fun newArray(size: Int): Array<AboveMaximum?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NetworkError : CardFailureReason() {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel): NetworkError {
                parcel.readInt()
                return NetworkError()
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }
    }

    class IllegalArguments : CardFailureReason() {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<IllegalArguments> {
            override fun createFromParcel(parcel: Parcel): IllegalArguments {
                parcel.readInt()
                return IllegalArguments()
            }

            override fun newArray(size: Int): Array<IllegalArguments?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Both fields are nullable, and transactionId defaults to null.
     */
    class TechnicalError(
        private val description: String?,
        val transactionId: String? = null
    ) : CardFailureReason() {

        /**
         * Because description is private, this string and the parcel are the only places where its
         * value leaves the object.
         */
        override fun toString(): String =
            "TechnicalError[$transactionId, description=$description]"

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Order matters here because createFromParcel reads description first and
            // transactionId second, so swapping either side would mix up the two fields. Null
            // values are written and read back as null.
            parcel.writeString(description)
            parcel.writeString(transactionId)
        }

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(parcel: Parcel): TechnicalError {
                return TechnicalError(
                    description = parcel.readString(),
                    transactionId = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }
    }
}
