/*
 * Represents the outcome of retrieving a card transaction as a Parcelable that also implements the
 * matching TorlatroResult type. The headless call in CardReaderFeature resumes with Completed or
 * Failed, and fromRetrieveTransactionResult casts a completed result back to Completed. Each case
 * parcels at most one field.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.ui.TorlatroResult

sealed class RetrieveResult : Parcelable {
    class Canceled : RetrieveResult(), TorlatroResult.Cancelled {
        override fun describeContents(): Int = 0

        /**
         * Canceled has no fields, so nothing is written, and createFromParcel builds a fresh
         * instance.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(source: Parcel): Canceled = Canceled()

            override fun newArray(size: Int): Array<Canceled?> = Array(size) { null }
        }
    }

    class Failed(override val reason: RetrieveCardPaymentFailureReason) : RetrieveResult(), TorlatroResult.Failed {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
        }

        companion object CREATOR : Parcelable.Creator<Failed> {
            /**
             * Returns null rather than throwing when the parcel is null or the stored reason reads
             * back as null.
             */
            override fun createFromParcel(source: Parcel?): Failed? =
                source?.readParcelable<RetrieveCardPaymentFailureReason>(
                    RetrieveCardPaymentFailureReason::class.java.classLoader,
                )?.let { Failed(it) }

            override fun newArray(size: Int): Array<Failed?> = Array(size) { null }
        }
    }

    class Completed(override val payload: CardPaymentPayload) :
        RetrieveResult(),
        TorlatroResult.Completed<CardPaymentPayload> {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(payload, flags)
        }

        companion object CREATOR : Parcelable.Creator<Completed> {
            /**
             * Follows the same pattern as Failed: a null parcel or a null payload yields null.
             */
            override fun createFromParcel(source: Parcel?): Completed? =
                source?.readParcelable<CardPaymentPayload>(
                    CardPaymentPayload::class.java.classLoader,
                )?.let { Completed(it) }

            override fun newArray(size: Int): Array<Completed?> = Array(size) { null }
        }
    }
}
