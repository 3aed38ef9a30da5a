/*
 * Models the three outcomes of a refund flow (completed with a payload, canceled, or failed with a
 * reason) as Parcelable subclasses, so a result can travel inside a Parcel between components.
 * Completed and Failed each write their single Parcelable field, and their CREATOR reads it back
 * with that type's class loader. Canceled carries no data and is rebuilt as a new instance. Each
 * subclass also implements the matching TorlatroResult interface, so callers can handle it through
 * that API.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Sealed class for result of payment refunds
 */
public sealed class RefundResult : Parcelable {

    /**
     * Successful result
     *
     * @property payload Payload of the completed refund
     */
    public class Completed(public override val payload: RefundPayload) :
        RefundResult(), TorlatroResult.Completed<RefundPayload> {

        /**
         * Returning 0 declares that nothing special, such as a file descriptor, is written to the
         * parcel.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The payload is the only value written, so createFromParcel must read back exactly
            // one RefundPayload in the same position.
            dest.writeParcelable(payload, flags)
        }

        public companion object CREATOR : Parcelable.Creator<Completed> {
            /**
             * Returns null instead of throwing when the source is null or no payload can be read,
             * so code using this creator must handle a null result.
             */
            override fun createFromParcel(source: Parcel?): Completed? {
                return source
                    ?.readParcelable<RefundPayload>(RefundPayload::class.java.classLoader)
                    ?.let { Completed(it) }
            }

            /**
             * Used when a typed array of results is unparcelled; every element starts as null.
             */
            override fun newArray(size: Int): Array<Completed?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Canceled result
     */
    public class Canceled : RefundResult(), TorlatroResult.Cancelled {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Nothing is written, and the creator below ignores the parcel, so each unparcelled
         * Canceled is a fresh instance.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {}

        public companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(source: Parcel?): Canceled {
                return Canceled()
            }

            override fun newArray(size: Int): Array<Canceled?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Failed result
     *
     * @property reason Reason why creation of refund failed
     */
    public class Failed internal constructor(public override val reason: RefundFailureReason) :
        RefundResult(), TorlatroResult.Failed {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
        }

        public companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(source: Parcel?): Failed? {
                // Mirrors writeToParcel by reading the reason with RefundFailureReason's class
                // loader, and yields null if the parcel or the value read is null.
                return source
                    ?.readParcelable<RefundFailureReason>(RefundFailureReason::class.java.classLoader)
                    ?.let {
                        Failed(it)
                    }
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }
}
