/*
 * Models five ways a PayPal QRC retrieval can fail, as subclasses of one sealed type that can be
 * passed in a Parcel. No subclass holds data, so each one writes a single marker int, and its
 * CREATOR reads that int back and returns a new instance. The marker does not say which subclass
 * was written; the CREATOR used to read it decides that. No subclass overrides equals, so two
 * instances of the same reason are different objects and should be compared with is, not ==.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.ui.FailureReason

/**
 * The constructor string is used only by toString; for NotFound it gives
 * PayPalQrcRetrieveFailureReason#NotFound.
 */
public sealed class PayPalQrcRetrieveFailureReason(private val toString: String) : Parcelable,
    FailureReason {
    /**
     * Keeps the FailureReason default for getId, and no subclass here replaces it.
     */
    override fun getId(): String = super.getId()
    override fun toString(): String = "PayPalQrcRetrieveFailureReason#$toString"

    public class NotAuthenticated : PayPalQrcRetrieveFailureReason("NotAuthenticated"),
        Parcelable {
        override fun describeContents(): Int = 0
        /**
         * Writes exactly one int; createFromParcel must read that same single int, or every later
         * read from a shared parcel would be four bytes off.
         */
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeInt(1)

        public companion object {
            // @JvmField makes CREATOR a static field, which is where Android looks for it when
            // rebuilding this class from a parcel.
            @JvmField
            public val CREATOR: Parcelable.Creator<NotAuthenticated> =
                object : Parcelable.Creator<NotAuthenticated> {
                    override fun createFromParcel(source: Parcel): NotAuthenticated {
                        // The value is thrown away; this read only moves the parcel past the
                        // marker.
                        source.readInt()
                        return NotAuthenticated()
                    }

                    override fun newArray(size: Int): Array<NotAuthenticated?> =
                        arrayOfNulls(size)
                }
        }
    }

    /**
     * Uses the same single-int marker as NotAuthenticated, so writeToParcel and createFromParcel
     * must change together.
     */
    public class NotAuthorized : PayPalQrcRetrieveFailureReason("NotAuthorized"), Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeInt(1)

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<NotAuthorized> =
                object : Parcelable.Creator<NotAuthorized> {
                    override fun createFromParcel(source: Parcel): NotAuthorized {
                        source.readInt()
                        return NotAuthorized()
                    }

                    override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)
                }
        }
    }

    public class NotFound : PayPalQrcRetrieveFailureReason("NotFound"), Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeInt(1)

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<NotFound> =
                object : Parcelable.Creator<NotFound> {
                    override fun createFromParcel(source: Parcel): NotFound {
                        source.readInt()
                        return NotFound()
                    }

                    override fun newArray(size: Int): Array<NotFound?> = arrayOfNulls(size)
                }
        }
    }

    public class TechnicalError : PayPalQrcRetrieveFailureReason("TechnicalError"), Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeInt(1)

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<TechnicalError> =
                object : Parcelable.Creator<TechnicalError> {
                    override fun createFromParcel(source: Parcel): TechnicalError {
                        source.readInt()
                        return TechnicalError()
                    }

                    override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)
                }
        }
    }

    /**
     * Any new reason needs its own static CREATOR like these, because readParcelable creates the
     * concrete class through that field.
     */
    public class NetworkError : PayPalQrcRetrieveFailureReason("NetworkError"), Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int): Unit = dest.writeInt(1)

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<NetworkError> =
                object : Parcelable.Creator<NetworkError> {
                    override fun createFromParcel(source: Parcel): NetworkError {
                        source.readInt()
                        return NetworkError()
                    }

                    override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)
                }
        }
    }
}
