/*
 * Lists the reasons a Venmo QR code refund can fail as a closed set of twelve subclasses that can
 * be passed between Android components through a Parcel. No subclass carries any data: each writes
 * a single int marker, and its CREATOR reads that marker back and builds a fresh instance. Which
 * subclass comes back depends on which CREATOR the reader uses, not on the marker value. Each
 * subclass passes its own name up to the base constructor, where the shared toString turns it into
 * a readable label.
 */
package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * The private constructor keeps every subclass inside this body, so a when over the type can cover
 * all cases without an else branch.
 */
sealed class VenmoQrcRefundFailureReason private constructor(
    private val toString: String
) : FailureReason, Parcelable {

    class Cancelled() : VenmoQrcRefundFailureReason("Cancelled") {

        /**
         * Zero means the parcelled form holds no file descriptors or other special objects.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The marker is the whole payload; createFromParcel must read exactly this one int so
            // the parcel position stays right for anything written after it.
            dest.writeInt(1)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a plain static field, which is where Android looks for
             * it when unparcelling.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<Cancelled> {
                override fun createFromParcel(parcel: Parcel): Cancelled {
                    // The value is read only to move past the marker and is never checked.
                    parcel.readInt()
                    return Cancelled()
                }

                override fun newArray(size: Int): Array<Cancelled?> {
                    // Returns a null-filled array of the requested size, used when a typed array
                    // of this class is read.
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Same layout as Cancelled: one int marker out, one int read back, no fields.
     */
    class NotAuthenticated() : VenmoQrcRefundFailureReason("NotAuthenticated") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NotAuthenticated> {
                override fun createFromParcel(parcel: Parcel): NotAuthenticated {
                    parcel.readInt()
                    return NotAuthenticated()
                }

                // Matches the element type to this subclass, so arrays of different reasons are
                // not interchangeable.
                override fun newArray(size: Int): Array<NotAuthenticated?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class NotAuthorized() : VenmoQrcRefundFailureReason("NotAuthorized") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NotAuthorized> {
                override fun createFromParcel(parcel: Parcel): NotAuthorized {
                    parcel.readInt()
                    return NotAuthorized()
                }

                override fun newArray(size: Int): Array<NotAuthorized?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class AlreadyRefunded() : VenmoQrcRefundFailureReason("AlreadyRefunded") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AlreadyRefunded> {
                override fun createFromParcel(parcel: Parcel): AlreadyRefunded {
                    parcel.readInt()
                    return AlreadyRefunded()
                }

                override fun newArray(size: Int): Array<AlreadyRefunded?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class NotFound() : VenmoQrcRefundFailureReason("NotFound") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NotFound> {
                override fun createFromParcel(parcel: Parcel): NotFound {
                    parcel.readInt()
                    return NotFound()
                }

                override fun newArray(size: Int): Array<NotFound?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Like every subclass here it has an empty constructor, so the parcel needs no amount or limit
     * to rebuild it.
     */
    class AmountTooHigh() : VenmoQrcRefundFailureReason("AmountTooHigh") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AmountTooHigh> {
                override fun createFromParcel(parcel: Parcel): AmountTooHigh {
                    parcel.readInt()
                    return AmountTooHigh()
                }

                override fun newArray(size: Int): Array<AmountTooHigh?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Has no amount field; how much was requested is not carried in the parcel, only this type.
     */
    class PartialRefundNotSupported() : VenmoQrcRefundFailureReason("PartialRefundNotSupported") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            /**
             * Created once when the class is loaded and shared by every read of this type.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<PartialRefundNotSupported> {
                override fun createFromParcel(parcel: Parcel): PartialRefundNotSupported {
                    parcel.readInt()
                    return PartialRefundNotSupported()
                }

                override fun newArray(size: Int): Array<PartialRefundNotSupported?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class InsufficientFunds() : VenmoQrcRefundFailureReason("InsufficientFunds") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<InsufficientFunds> {
                override fun createFromParcel(parcel: Parcel): InsufficientFunds {
                    parcel.readInt()
                    return InsufficientFunds()
                }

                override fun newArray(size: Int): Array<InsufficientFunds?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Rebuilding from a parcel goes through the no-argument constructor, so the name RefundExpired
     * is passed to the base again.
     */
    class RefundExpired() : VenmoQrcRefundFailureReason("RefundExpired") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RefundExpired> {
                override fun createFromParcel(parcel: Parcel): RefundExpired {
                    parcel.readInt()
                    return RefundExpired()
                }

                override fun newArray(size: Int): Array<RefundExpired?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * writeToParcel adds four bytes for this reason, the single int marker.
     */
    class TechnicalError() : VenmoQrcRefundFailureReason("TechnicalError") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TechnicalError> {
                override fun createFromParcel(parcel: Parcel): TechnicalError {
                    parcel.readInt()
                    return TechnicalError()
                }

                override fun newArray(size: Int): Array<TechnicalError?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Shares TechnicalError's parcel layout exactly; only the class and its name tell them apart.
     */
    class NetworkError() : VenmoQrcRefundFailureReason("NetworkError") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NetworkError> {
                override fun createFromParcel(parcel: Parcel): NetworkError {
                    parcel.readInt()
                    return NetworkError()
                }

                override fun newArray(size: Int): Array<NetworkError?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Carries no detail beyond its type, so a parcelled Failed comes back as a new instance built
     * by its CREATOR.
     */
    class Failed() : VenmoQrcRefundFailureReason("Failed") {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The flags are ignored, so PARCELABLE_WRITE_RETURN_VALUE changes nothing here.
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Failed> {
                override fun createFromParcel(parcel: Parcel): Failed {
                    parcel.readInt()
                    return Failed()
                }

                override fun newArray(size: Int): Array<Failed?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Builds the label from the private name, e.g. Cancelled() prints
     * VenmoQrcRefundFailureReason#Cancelled and NetworkError() prints
     * VenmoQrcRefundFailureReason#NetworkError.
     */
    override fun toString() = "VenmoQrcRefundFailureReason#$toString"
}
