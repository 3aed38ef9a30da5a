/*
 * Carries the outcome of forwarding a stored offline payment as a Parcelable, so it can be passed
 * between Android components. writeToParcel and CREATOR handle the same sixteen fields in one
 * fixed order, so adding, removing or reordering a field means changing both sides together.
 * Nullable numbers are flattened to sentinels: a missing gratuity is written as -1 and a missing
 * approval flag as -1.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

internal class ForwardTransactionResultImpl(
    override val transactionId: String,
    override val amount: Long,
    override val gratuityAmount: Long?,
    override val cardType: String?,
    override val cardPaymentEntryMode: String?,
    override val cardholderVerificationMethod: String?,
    override val tsi: String?,
    override val tvr: String?,
    override val authorizationCode: String?,
    override val applicationName: String?,
    override val applicationIdentifier: String?,
    override val maskedPan: String?,
    override val reference: TransactionReference?,
    override val referenceNumber: String?,
    override val approved: Boolean?,
    override val localTransactionId: String?,
) : Transaction.ForwardResultPayload {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transactionId)
        dest.writeLong(amount)
        // Because -1 marks a missing gratuity, a real gratuity of -1 is read back as null.
        dest.writeLong(gratuityAmount ?: -1L)
        dest.writeString(cardType)
        dest.writeString(cardPaymentEntryMode)
        dest.writeString(cardholderVerificationMethod)
        dest.writeString(tsi)
        dest.writeString(tvr)
        dest.writeString(authorizationCode)
        dest.writeString(applicationName)
        dest.writeString(applicationIdentifier)
        dest.writeString(maskedPan)
        dest.writeParcelable(reference, flags)
        dest.writeString(referenceNumber)
        // Encodes the nullable flag as -1 for null, 1 for true and 0 for false; createFromParcel
        // reverses this.
        dest.writeInt(if (approved == null) -1 else if (approved) 1 else 0)
        dest.writeString(localTransactionId)
    }

    companion object CREATOR : Parcelable.Creator<ForwardTransactionResultImpl> {
        /**
         * Returns null for a null parcel; otherwise reads each field in exactly the order
         * writeToParcel wrote it.
         */
        override fun createFromParcel(source: Parcel?) = source?.let {
            // A missing transaction ID yields no result
            val transactionId = source.readString() ?: return@let null
            ForwardTransactionResultImpl(
                transactionId,
                source.readLong(),
                source.readLong().takeIf { it != -1L },
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readParcelable(Transaction::class.java.classLoader),
                source.readString(),
                source.readInt().takeIf { it != -1 }?.let { it == 1 },
                source.readString()
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<ForwardTransactionResultImpl>(size)
    }
}
