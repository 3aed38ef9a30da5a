/*
 * Carries an approved payment's result to the caller across a Parcel, and builds it from the
 * approved payload via toResult. toResult uses cardPaymentUUID as the id, falling back to
 * localTransactionId and then to an empty string. It parses the gratuity from the reference's
 * text, so a value of "150" gives 150 and a missing or non-numeric one gives null.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

/**
 * The result handed to the caller of an approved payment.
 */
internal class TransactionResultPayload(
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
) : Transaction.ResultPayload {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transactionId)
        dest.writeLong(amount)
        // A null gratuity is written as -1, and createFromParcel turns -1 back into null.
        dest.writeLong(gratuityAmount ?: -1L)
        // These nine strings must be written in the order createFromParcel reads them, after the
        // amounts and before the reference.
        listOf(cardType, cardPaymentEntryMode, cardholderVerificationMethod, tsi, tvr, authorizationCode, applicationName, applicationIdentifier, maskedPan)
            .forEach { dest.writeString(it) }
        // A null reference is written as such and reads back as null.
        dest.writeParcelable(reference, flags)
        dest.writeString(referenceNumber)
    }

    override fun toString() = "ResultPayload[$transactionId]"

    companion object CREATOR : Parcelable.Creator<TransactionResultPayload> {
        /**
         * A missing transaction id reads back as an empty string.
         */
        override fun createFromParcel(source: Parcel) = TransactionResultPayload(
            source.readString() ?: "",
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
            source.readParcelable(TransactionReference::class.java.classLoader),
            source.readString(),
        )

        override fun newArray(size: Int) = arrayOfNulls<TransactionResultPayload>(size)
    }
}

/**
 * The caller's result of an approved payment. The gratuity is read from the reference's
 * "gratuityAmount" entry, as for forwarded offline payments.
 */
internal fun TransactionApprovedPayload.toResult(): Transaction.ResultPayload = TransactionResultPayload(
    cardPaymentUUID ?: localTransactionId ?: "",
    amount,
    reference?.get("gratuityAmount")?.toLongOrNull(),
    cardType,
    cardPaymentEntryMode,
    cardholderVerificationMethod,
    tsi,
    tvr,
    authorizationCode,
    applicationName,
    applicationIdentifier,
    maskedPan,
    reference,
    referenceNumber,
)
