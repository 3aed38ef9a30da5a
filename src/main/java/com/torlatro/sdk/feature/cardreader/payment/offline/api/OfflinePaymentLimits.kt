/*
 * Holds two limits for offline payments and carries them across Android process boundaries as a
 * Parcelable. writeToParcel writes maxTransactionAmount and then maxTotalAmount as longs, and
 * CREATOR reads them back in that same order into the constructor, so the two orders must stay
 * matched.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import android.os.Parcel
import android.os.Parcelable

data class OfflinePaymentLimits(
    /**
     * Limit on the value of an individual offline payment.
     */
    val maxTransactionAmount: Long,
    /**
     * Limit on the value of an accumulated offline payment amount.
     */
    val maxTotalAmount: Long
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * True only when both limits are zero or positive, so a limit of 0 passes while -1 fails.
     */
    fun validate(): Boolean {
        return maxTransactionAmount >= 0 && maxTotalAmount >= 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(maxTransactionAmount)
        dest.writeLong(maxTotalAmount)
    }

    companion object CREATOR : Parcelable.Creator<OfflinePaymentLimits> {
        override fun createFromParcel(parcel: Parcel): OfflinePaymentLimits {
            return OfflinePaymentLimits(parcel.readLong(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<OfflinePaymentLimits?> {
            return arrayOfNulls(size)
        }
    }
}
