/*
 * Carries one refund request's data: its id, the amount, the card payment being refunded and the
 * reference. It can be passed as a Parcelable. The Builder uses the card payment's full amount
 * unless an amount is given, requires a reference, and creates a new random id on each build. The
 * parcel constructor reads the fields in the order writeToParcel writes them, so the two must
 * change together.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.util.UUID

public data class RefundInfo(
    val id: UUID, val amount: Long,
    val cardPayment: CardPaymentPayload,
    val reference: TransactionReference
) : Parcelable {
    public override fun describeContents(): Int = 0

    public override fun writeToParcel(dest: Parcel, flags: Int) {
        // The UUID travels as its string form and is rebuilt with UUID.fromString.
        dest.writeString(id.toString())
        dest.writeLong(amount)
        dest.writeParcelable(cardPayment, flags)
        dest.writeParcelable(reference, flags)
    }

    public class Builder(private val cardPayment: CardPaymentPayload) {
        private var amount: Long? = null
        private var reference: TransactionReference? = null

        public fun amount(value: Long): Builder = apply { amount = value }

        public fun reference(value: TransactionReference): Builder = apply { reference = value }

        /**
         * For example, Builder(payment).reference(ref).build() refunds payment.amount in full.
         * Leaving out the reference throws IllegalArgumentException.
         */
        public fun build(): RefundInfo = RefundInfo(
            amount = amount ?: cardPayment.amount,
            cardPayment = cardPayment,
            reference = reference ?: throw IllegalArgumentException("Transaction reference must be specified"),
            id = UUID.randomUUID()
        )
    }

    public companion object CREATOR : Parcelable.Creator<RefundInfo> {
        override fun createFromParcel(parcel: Parcel?): RefundInfo? {
            // A null parcel gives null instead of throwing.
            if (parcel == null)
                return null

            return RefundInfo(parcel)
        }

        override fun newArray(size: Int): Array<out RefundInfo?> = arrayOfNulls(size)
    }

    /**
     * A missing id string, card payment or reference throws "Broken parcel".
     */
    constructor(parcel: Parcel) : this(
        UUID.fromString(parcel.readString() ?: throw IllegalArgumentException("Broken parcel")),
        parcel.readLong(),
        parcel.readParcelable(CardPaymentPayload::class.java.classLoader) ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readParcelable(TransactionReference::class.java.classLoader) ?: throw IllegalArgumentException("Broken parcel")
    )
}
