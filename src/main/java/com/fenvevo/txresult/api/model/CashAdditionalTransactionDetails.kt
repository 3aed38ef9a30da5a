/*
 * Holds the cash paid and cash back amounts and sends them through an Android Parcel. Each amount
 * is written as a Serializable, and createFromParcel reads them back in the same order.
 */
package com.fenvevo.txresult.api.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

data class CashAdditionalTransactionDetails(
    val cashPaid: BigDecimal,
    val cashBack: BigDecimal,
) : AdditionalTransactionDetails, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match createFromParcel, which reads cashPaid first and then
        // cashBack.
        dest.writeSerializable(cashPaid)
        dest.writeSerializable(cashBack)
    }

    companion object CREATOR : Parcelable.Creator<CashAdditionalTransactionDetails> {
        override fun createFromParcel(parcel: Parcel): CashAdditionalTransactionDetails {
            // If the parcel holds something other than a BigDecimal at this spot, the casts throw
            // ClassCastException.
            return CashAdditionalTransactionDetails(
                cashPaid = parcel.readSerializable() as BigDecimal,
                cashBack = parcel.readSerializable() as BigDecimal,
            )
        }

        override fun newArray(size: Int): Array<CashAdditionalTransactionDetails?> {
            return arrayOfNulls(size)
        }
    }
}
