/*
 * Represents a full refund or a partial refund of a given amount, and makes both kinds Parcelable
 * so the choice can be passed through a Parcel.
 */
package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcel
import android.os.Parcelable

sealed class RefundType : Parcelable {
    /**
     * Full writes a single int marker, and its Creator reads that int back and returns the same
     * object, since Full holds no state.
     */
    object Full : RefundType(), Parcelable {
        @JvmField
        val CREATOR: Parcelable.Creator<Full> = Creator()

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)

        override fun describeContents() = 0

        class Creator : Parcelable.Creator<Full> {
            override fun createFromParcel(parcel: Parcel) = Full.apply { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<Full?>(size)
        }
    }

    /**
     * Only the amount is written, as a long. createFromParcel reads it back, so Partial(2500) is
     * rebuilt as a new Partial with amount 2500.
     */
    class Partial(val amount: Long) : RefundType(), Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeLong(amount)

        override fun describeContents() = 0

        class Creator : Parcelable.Creator<Partial> {
            override fun createFromParcel(parcel: Parcel) = Partial(amount = parcel.readLong())
            override fun newArray(size: Int) = arrayOfNulls<Partial?>(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Partial> = Creator()
        }
    }
}
