/*
 * Holds a single tip amount and sends it through an Android Parcel as one Serializable BigDecimal,
 * which createFromParcel reads back.
 */
package com.fenvevo.txresult.api.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

data class TipAdditionalTransactionDetails(
    val tipAmount: BigDecimal,
) : AdditionalTransactionDetails, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This is the only value written, so createFromParcel reads exactly one Serializable.
        dest.writeSerializable(tipAmount)
    }

    companion object CREATOR : Parcelable.Creator<TipAdditionalTransactionDetails> {
        override fun createFromParcel(parcel: Parcel): TipAdditionalTransactionDetails {
            // A non-BigDecimal value at this position makes the cast throw ClassCastException.
            return TipAdditionalTransactionDetails(
                tipAmount = parcel.readSerializable() as BigDecimal,
            )
        }

        override fun newArray(size: Int): Array<TipAdditionalTransactionDetails?> {
            return arrayOfNulls(size)
        }
    }
}
