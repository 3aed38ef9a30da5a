/*
 * Bundles the transaction metadata, the total amount, the currency code and optional extra details
 * for the success screen, and moves them through a Parcel. The metadata is written inline with its
 * own writeToParcel. The total is written as a Serializable, then the currency as a string, and
 * the extra details with writeParcelable. The reader must follow this exact sequence.
 */
package com.fenvevo.txresult.api.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

data class TransactionSuccessScreenData(
    val transactionMetaData: TransactionMetaData,
    val totalAmount: BigDecimal,
    val currency: String,
    val additionalTransactionDetails: AdditionalTransactionDetails? = null,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The metadata is written inline without a class name, so the reader must call
        // TransactionMetaData.CREATOR directly at this same position.
        transactionMetaData.writeToParcel(parcel, flags)
        parcel.writeSerializable(totalAmount)
        parcel.writeString(currency)
        // writeParcelable records the concrete class, such as the cash or tip details, or a null
        // marker when there are no extra details.
        parcel.writeParcelable(additionalTransactionDetails, flags)
    }

    companion object CREATOR : Parcelable.Creator<TransactionSuccessScreenData> {
        override fun createFromParcel(parcel: Parcel): TransactionSuccessScreenData {
            val transactionMetaData = TransactionMetaData.CREATOR.createFromParcel(parcel)
            val totalAmount = parcel.readSerializable() as BigDecimal
            // readString can return null, and the !! below then throws NullPointerException.
            val currency = parcel.readString()
            // This class's loader is used to resolve the stored details class. A null entry stays
            // null after the nullable cast.
            val additionalTransTactionDetails =
                parcel.readParcelable<Parcelable>(TransactionSuccessScreenData::class.java.classLoader) as AdditionalTransactionDetails?

            return TransactionSuccessScreenData(
                transactionMetaData = transactionMetaData,
                totalAmount = totalAmount,
                currency = currency!!,
                additionalTransactionDetails = additionalTransTactionDetails,
            )
        }

        override fun newArray(size: Int): Array<TransactionSuccessScreenData?> {
            return arrayOfNulls(size)
        }
    }
}
