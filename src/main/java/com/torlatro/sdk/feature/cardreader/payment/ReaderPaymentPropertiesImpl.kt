/*
 * Parcelable carrier for a single optional pricing tier id. writeToParcel writes it as one string
 * and the Parcel constructor reads one string back, so the write and read order must stay matched
 * if fields are added. createFromParcel returns null when given a null parcel.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

internal data class ReaderPaymentPropertiesImpl(
    override val payeePricingTierId: String? = null
) : ReaderPaymentProperties(), Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payeePricingTierId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReaderPaymentPropertiesImpl> {
        override fun createFromParcel(parcel: Parcel?): ReaderPaymentPropertiesImpl? = parcel?.let { ReaderPaymentPropertiesImpl(it) }

        override fun newArray(size: Int): Array<ReaderPaymentPropertiesImpl?> = arrayOfNulls(size)
    }
}
