/*
 * Carries one refund's details as a Parcelable. writeToParcel flattens the type, both amounts and
 * the three reference strings, and CREATOR rebuilds an equal object from that data.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a Refund Transaction
 */
class QrcRefund(
    val type: String?,
    val amount: Long,
    val originalAmount: Long,
    val reference: String?,
    val referenceNumber: String?,
    val transactionId: String?
) :
    Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is the wire format. createFromParcel must read type, amount, originalAmount,
     * reference, referenceNumber and transactionId in exactly this order, or values land in the
     * wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeLong(amount)
        parcel.writeLong(originalAmount)
        parcel.writeString(reference)
        parcel.writeString(referenceNumber)
        parcel.writeString(transactionId)
    }

    companion object CREATOR : Parcelable.Creator<QrcRefund> {
        override fun createFromParcel(parcel: Parcel): QrcRefund {
            val type = parcel.readString()
            val amount = parcel.readLong()
            val originalAmount = parcel.readLong()
            val reference = parcel.readString()
            val referenceNumber = parcel.readString()
            val transactionId = parcel.readString()
            return QrcRefund(type, amount, originalAmount, reference, referenceNumber, transactionId)
        }

        /**
         * Slots start as null and are filled later by the caller.
         */
        override fun newArray(size: Int): Array<QrcRefund?> {
            return arrayOfNulls(size)
        }
    }
}
