/*
 * Models the reasons an offline card payment can fail as a sealed hierarchy under
 * CardFailureReason, and lets every concrete case cross an Android Parcel. Each case passes a
 * fixed label to the base constructor, and the base toString returns that label.
 * DeviceNotSupported cases and OfflinePaymentDeclined override toString to report something else.
 * Stateless cases write one placeholder int, and their CREATOR reads one int back and discards it,
 * building a fresh instance or, for Unknown, returning the single object. OfflinePaymentDeclined
 * writes and reads its nullable reason string instead.
 */
package com.torlatro.sdk.feature.cardreader.payment.failure

import android.os.Parcel
import android.os.Parcelable

/**
 * The label is private, so subclasses cannot read it. A subclass changes what it reports only by
 * overriding toString, as DeviceNotSupported and OfflinePaymentDeclined do. Being sealed, a when
 * over this type is exhaustive only when it covers every nested case, including the
 * DeviceNotSupported branch.
 */
sealed class OfflineCardFailureReason(private val toString: String) : CardFailureReason() {

    object Unknown : OfflineCardFailureReason("Unknown"), Parcelable {

        /**
         * Zero declares that the written payload holds no file descriptors. Every case here
         * returns it.
         */
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Writes exactly one int and nothing else. createFromParcel reads exactly one int,
            // which keeps the parcel's read position in step with any values written after this
            // one. Changing either side means changing both.
            parcel.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Unknown> {
            // readInt consumes the placeholder and its value is ignored. The result is always the
            // Unknown object, so reference checks against Unknown still hold after a round trip.
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { Unknown }
            override fun newArray(size: Int) = arrayOfNulls<Unknown>(size)
        }
    }

    /**
     * Unlike Unknown this is a class, so each createFromParcel builds a new instance. Callers
     * should test the type with is rather than compare against a kept instance.
     */
    class NotLoggedIn : OfflineCardFailureReason("NotLoggedIn"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NotLoggedIn> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { NotLoggedIn() }
                // Returns an array of the requested size filled with nulls, as Parcelable.Creator
                // expects when a typed array is read.
                override fun newArray(size: Int) = arrayOfNulls<NotLoggedIn>(size)
            }
        }
    }

    /**
     * Uses the same one-int layout as NotLoggedIn. Every stateless case writes the identical
     * value, so the int cannot tell cases apart. The subtype comes solely from which CREATOR the
     * reader uses.
     */
    class NotEligible : OfflineCardFailureReason("NotEligible"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NotEligible> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { NotEligible() }
                override fun newArray(size: Int) = arrayOfNulls<NotEligible>(size)
            }
        }
    }

    class MaxTimeExceeded : OfflineCardFailureReason("MaxTimeExceeded"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<MaxTimeExceeded> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { MaxTimeExceeded() }
                override fun newArray(size: Int) = arrayOfNulls<MaxTimeExceeded>(size)
            }
        }
    }

    class OfflineStorageLimitReached : OfflineCardFailureReason("OfflineStorageLimitReached"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<OfflineStorageLimitReached> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { OfflineStorageLimitReached() }
                override fun newArray(size: Int) = arrayOfNulls<OfflineStorageLimitReached>(size)
            }
        }
    }

    class OfflineAmountLimitReached : OfflineCardFailureReason("OfflineAmountLimitReached"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<OfflineAmountLimitReached> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { OfflineAmountLimitReached() }
                override fun newArray(size: Int) = arrayOfNulls<OfflineAmountLimitReached>(size)
            }
        }
    }

    class AmountTooHigh : OfflineCardFailureReason("AmountTooHigh"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AmountTooHigh> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { AmountTooHigh() }
                override fun newArray(size: Int) = arrayOfNulls<AmountTooHigh>(size)
            }
        }
    }

    class AmountTooLow : OfflineCardFailureReason("AmountTooLow"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AmountTooLow> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { AmountTooLow() }
                override fun newArray(size: Int) = arrayOfNulls<AmountTooLow>(size)
            }
        }
    }

    class ReaderNotPaired : OfflineCardFailureReason("ReaderNotPaired"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ReaderNotPaired> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { ReaderNotPaired() }
                override fun newArray(size: Int) = arrayOfNulls<ReaderNotPaired>(size)
            }
        }
    }

    class ReaderNotSupported : OfflineCardFailureReason("ReaderNotSupported"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ReaderNotSupported> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { ReaderNotSupported() }
                override fun newArray(size: Int) = arrayOfNulls<ReaderNotSupported>(size)
            }
        }
    }

    class ReaderSoftwareOutOfDate : OfflineCardFailureReason("ReaderSoftwareOutOfDate"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ReaderSoftwareOutOfDate> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { ReaderSoftwareOutOfDate() }
                override fun newArray(size: Int) = arrayOfNulls<ReaderSoftwareOutOfDate>(size)
            }
        }
    }

    /**
     * Passes "DeviceNotSupported" to the base but keeps its own label and overrides toString
     * below. For example, AdbDetected().toString() returns "AdbDetected", and the base label is
     * never reported for these cases. This intermediate class is not itself Parcelable; only its
     * four subclasses are.
     */
    sealed class DeviceNotSupported(private val toString: String) : OfflineCardFailureReason("DeviceNotSupported") {

        /**
         * The label given here reaches toString through DeviceNotSupported's own field, not
         * through the base class.
         */
        class StorageEncryptionNotActive : DeviceNotSupported("StorageEncryptionNotActive"), Parcelable {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<StorageEncryptionNotActive> {
                    // Reads back the single placeholder int written above, so this nested case has
                    // the same layout as the top-level stateless ones.
                    override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { StorageEncryptionNotActive() }
                    override fun newArray(size: Int) = arrayOfNulls<StorageEncryptionNotActive>(size)
                }
            }
        }

        class AndroidVersionNotSupport : DeviceNotSupported("AndroidVersionNotSupport"), Parcelable {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<AndroidVersionNotSupport> {
                    override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { AndroidVersionNotSupport() }
                    override fun newArray(size: Int) = arrayOfNulls<AndroidVersionNotSupport>(size)
                }
            }
        }

        class DeveloperOptionsDetected : DeviceNotSupported("DeveloperOptionsDetected"), Parcelable {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<DeveloperOptionsDetected> {
                    override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { DeveloperOptionsDetected() }
                    override fun newArray(size: Int) = arrayOfNulls<DeveloperOptionsDetected>(size)
                }
            }
        }

        class AdbDetected : DeviceNotSupported("AdbDetected"), Parcelable {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<AdbDetected> {
                    override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { AdbDetected() }
                    override fun newArray(size: Int) = arrayOfNulls<AdbDetected>(size)
                }
            }
        }

        /**
         * Returns the nested label, replacing the base toString for all four device cases.
         */
        override fun toString() = toString
    }

    /**
     * Another stateless case with the one-int layout. Its label "OfflinePaymentLimitsNotAvailable"
     * is what the base toString reports.
     */
    class OfflinePaymentLimitsNotAvailable : OfflineCardFailureReason("OfflinePaymentLimitsNotAvailable"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<OfflinePaymentLimitsNotAvailable> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { OfflinePaymentLimitsNotAvailable() }
                override fun newArray(size: Int) = arrayOfNulls<OfflinePaymentLimitsNotAvailable>(size)
            }
        }
    }

    class InvalidOfflinePaymentLimits : OfflineCardFailureReason("InvalidOfflinePaymentLimits"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<InvalidOfflinePaymentLimits> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { InvalidOfflinePaymentLimits() }
                override fun newArray(size: Int) = arrayOfNulls<InvalidOfflinePaymentLimits>(size)
            }
        }
    }

    class OfflinePaymentNotEnabled : OfflineCardFailureReason("OfflinePaymentNotEnabled"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<OfflinePaymentNotEnabled> {
                override fun createFromParcel(parcel: Parcel) = parcel.readInt().let { OfflinePaymentNotEnabled() }
                override fun newArray(size: Int) = arrayOfNulls<OfflinePaymentNotEnabled>(size)
            }
        }
    }

    /**
     * The only case carrying data. reason may be null, and it is the whole parcel payload: no
     * placeholder int is written.
     */
    class OfflinePaymentDeclined(private val reason: String?) : OfflineCardFailureReason("OfflinePaymentDeclined"), Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // writeString accepts null, and readString in createFromParcel then returns null, so a
            // missing reason round-trips as null rather than an empty string.
            parcel.writeString(reason)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<OfflinePaymentDeclined> {
                // Reads the one string that writeToParcel wrote, so the layouts match. A reader
                // that expected the placeholder int used by the other cases would misread this
                // payload.
                override fun createFromParcel(parcel: Parcel) = OfflinePaymentDeclined(parcel.readString())
                override fun newArray(size: Int) = arrayOfNulls<OfflinePaymentDeclined>(size)
            }
        }

        /**
         * Overrides the base label to include the reason. With a null reason the result is
         * "OfflinePaymentDeclined[reason=null]".
         */
        override fun toString(): String = "OfflinePaymentDeclined[reason=$reason]"
    }

    /**
     * Returns the label each direct subclass passed in, for example "AmountTooLow" for
     * AmountTooLow(). The override applies to every case except DeviceNotSupported subclasses and
     * OfflinePaymentDeclined, which supply their own toString.
     */
    override fun toString() = toString
}
