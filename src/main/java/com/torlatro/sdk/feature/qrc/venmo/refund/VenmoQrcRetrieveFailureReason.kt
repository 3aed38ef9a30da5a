package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * Sealed class to represent the possible outcome of `Failed` refund retrieve operation results.
 *
 * @internal
 */
sealed class VenmoQrcRetrieveFailureReason(
    private val toString: String
) : Parcelable, FailureReason {

    /**
     * Represents a `FailureReason.NotAuthenticated` that can occur during the retrieve refund
     * operation.
     */
    class NotAuthenticated : VenmoQrcRetrieveFailureReason("NotAuthenticated") {
        /**
         * The written 1 carries no state, since every reason here is stateless. createFromParcel
         * reads exactly one int back, so change both sides together or later values in a shared
         * parcel shift.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)
        override fun describeContents(): Int = 0

        /**
         * Creator for [NotAuthenticated] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<NotAuthenticated> {
            override fun createFromParcel(source: Parcel): NotAuthenticated {
                // Consumes the int from writeToParcel; its value is ignored and a fresh instance
                // is returned.
                source.readInt()
                return NotAuthenticated()
            }

            override fun newArray(size: Int): Array<NotAuthenticated?> = arrayOfNulls(size)
        }
    }

    /**
     * Represents a `FailureReason.NotAuthorized` that can occur during the retrieve refund
     * operation.
     */
    class NotAuthorized : VenmoQrcRetrieveFailureReason("NotAuthorized") {
        /**
         * Same one-int format as NotAuthenticated; keep it paired with createFromParcel below.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)
        override fun describeContents(): Int = 0

        /**
         * Creator for [NotAuthorized] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(source: Parcel): NotAuthorized {
                source.readInt()
                return NotAuthorized()
            }

            override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)
        }
    }

    /**
     * Represents a `FailureReason.NotFound` that can occur during the retrieve refund operation.
     */
    class NotFound : VenmoQrcRetrieveFailureReason("NotFound") {
        /**
         * Same one-int format; keep it paired with createFromParcel below.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)
        override fun describeContents(): Int = 0

        /**
         * Creator for [NotFound] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(source: Parcel): NotFound {
                source.readInt()
                return NotFound()
            }

            override fun newArray(size: Int): Array<NotFound?> = arrayOfNulls(size)
        }
    }

    /**
     * Represents a `FailureReason.TechnicalError` that can occur during the retrieve refund
     * operation.
     */
    class TechnicalError : VenmoQrcRetrieveFailureReason("TechnicalError") {
        /**
         * Same one-int format; keep it paired with createFromParcel below.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)
        override fun describeContents(): Int = 0

        /**
         * Creator for [TechnicalError] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(source: Parcel): TechnicalError {
                source.readInt()
                return TechnicalError()
            }

            override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)
        }
    }

    /**
     * Represents a `FailureReason.NetworkError` that can occur during the retrieve refund operation.
     */
    class NetworkError : VenmoQrcRetrieveFailureReason("NetworkError"){
        /**
         * Same one-int format; keep it paired with createFromParcel below.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)
        override fun describeContents(): Int = 0

        /**
         * Creator for [NetworkError] type parceled messages.
         */
        companion object CREATOR : Parcelable.Creator<NetworkError>{
            override fun createFromParcel(source: Parcel): NetworkError {
                source.readInt()
                return NetworkError()
            }

            override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)
        }

    }

    /**
     * Gives, for example, "VenmoQrcRetrieveFailureReason#NotFound", using the name each subclass
     * passes to the constructor.
     */
    override fun toString(): String = "VenmoQrcRetrieveFailureReason#$toString"
}
