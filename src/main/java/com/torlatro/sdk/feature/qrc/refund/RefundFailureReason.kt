/*
 * Lists refund failure cases as singleton objects under one sealed Parcelable type, so a when over
 * them can be exhaustive. Every object serialises the same way: writeToParcel writes a single int
 * 1, and its CREATOR reads one int, ignores it and returns the singleton. Which case comes back is
 * decided by the creator Android finds from the class name that writeParcelable stores, not by the
 * int. Keeping that single write and single read paired keeps the parcel position right for
 * whatever follows.
 */
package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcel
import android.os.Parcelable

sealed class RefundFailureReason : Parcelable {
    /**
     * Because this is an object, unparcelling returns this same instance, so === checks and when
     * branches still match after a round trip.
     */
    object NotAuthenticated : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The constant 1 is the same for every case and carries no identity; it only gives the
            // reader something to consume.
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotAuthenticated> {
            // The readInt must stay: without it the int remains unread and every later read from
            // the same parcel is shifted by four bytes.
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { NotAuthenticated }

            // Only allocates an array of nulls of the requested size, which Android fills when
            // reading an array of this type.
            override fun newArray(size: Int): Array<NotAuthenticated?> = arrayOfNulls(size)
        }
    }

    /**
     * Shares its simple name with PayPalQrcRefundResult.Failed, but the two are different types,
     * so a file's imports decide which one it sees.
     */
    object Failed : RefundFailureReason() {
        /**
         * Returns 0 because nothing here writes a file descriptor.
         */
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Failed> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { Failed }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    object NetworkError : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { NetworkError }

            override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)
        }
    }

    object TechnicalError : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { TechnicalError }

            override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)
        }
    }

    object RefundExpired : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<RefundExpired> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { RefundExpired }

            override fun newArray(size: Int): Array<RefundExpired?> = arrayOfNulls(size)
        }
    }

    object InsufficientFunds : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<InsufficientFunds> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { InsufficientFunds }

            override fun newArray(size: Int): Array<InsufficientFunds?> = arrayOfNulls(size)
        }
    }

    /**
     * Same write/read pairing as the cases above; the object identity, not the int, tells callers
     * which failure happened.
     */
    object PartialRefundNotSupported : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<PartialRefundNotSupported> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { PartialRefundNotSupported }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> = arrayOfNulls(size)
        }
    }

    object AmountTooHigh : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<AmountTooHigh> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { AmountTooHigh }

            override fun newArray(size: Int): Array<AmountTooHigh?> = arrayOfNulls(size)
        }
    }

    object NotFound : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotFound> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { NotFound }

            override fun newArray(size: Int): Array<NotFound?> = arrayOfNulls(size)
        }
    }

    object AlreadyRefunded : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<AlreadyRefunded> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { AlreadyRefunded }

            override fun newArray(size: Int): Array<AlreadyRefunded?> = arrayOfNulls(size)
        }
    }

    object NotAuthorized : RefundFailureReason() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { NotAuthorized }

            // The return type is inferred as Array<NotAuthorized?>, matching the explicit types
            // used by the other cases.
            override fun newArray(size: Int) = arrayOfNulls<NotAuthorized>(size)
        }
    }
}
