/*
 * Defines the parcelable actions that a caller can hand to the PayPal QR-code feature: activation,
 * headless transaction lookup, payment and refund. Each subtype reports the same featureId and the
 * PayPal payment type. Each one pairs its writeToParcel with a CREATOR that reads the same fields
 * back in the same order, so a field added to one side must be added to the other at the same
 * position. Payment and Refund get a new checkoutId from UUIDFactory.createUUID1 when the caller
 * does not supply one.
 */
package com.torlatro.sdk.feature.qrc.paypal

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.toQrcCheckout
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Headless
import com.torlatro.sdk.features.Information
import java.util.UUID

sealed class PayPalQrcAction : QrcAction {
    /**
     * Shared by every subtype, so the feature's ID decides which feature receives any of these
     * actions.
     */
    override val featureId = PayPalQrcFeature.Configuration.ID

    object Activation : PayPalQrcAction(), Information {
        override val type = QrcPaymentType.PayPal

        @JvmField
        val CREATOR = object : Parcelable.Creator<Activation> {
            override fun createFromParcel(source: Parcel): Activation {
                // Reads and discards the marker that writeToParcel wrote, so the parcel's read
                // position stays in step with what was written; the singleton itself is returned.
                source.readInt()
                return Activation
            }

            override fun newArray(size: Int): Array<Activation?> {
                return arrayOfNulls(size)
            }

        }

        override fun describeContents(): Int = 0

        // The singleton carries no state, only a marker value is written.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    /**
     * The referenceId is the only state that is parcelled, and it is what the feature's headless
     * path looks up.
     */
    data class Transaction(val referenceId: String) : PayPalQrcAction(), Headless {
        override val type = QrcPaymentType.PayPal

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Transaction> {
                // The !! is safe for a parcel written by writeToParcel, because referenceId is a
                // non-null String; a parcel with a null string there would throw.
                override fun createFromParcel(source: Parcel): Transaction = Transaction(source.readString()!!)

                override fun newArray(size: Int): Array<Transaction?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(referenceId)
        }
    }

    /**
     * The type has a PayPal default but is a constructor property, so unlike in Refund it is
     * parcelled and takes part in equals and copy.
     */
    data class Payment(
        override val checkout: QrcCheckout,
        override val reference: String? = null,
        override val type: QrcPaymentType = QrcPaymentType.PayPal,
        override val checkoutId: UUID = UUIDFactory.createUUID1()
    ) : PayPalQrcAction(), QrcAction.QrcPayment, com.torlatro.sdk.features.Payment {

        /**
         * Converts a plain amount into a checkout, and lets type and checkoutId take their
         * defaults, so each call gets a fresh checkoutId.
         */
        constructor(amount: Long, reference: String) : this(amount.toQrcCheckout(), reference)

        /**
         * Derived rather than stored, so it always matches the checkout and needs no parcel slot
         * of its own.
         */
        override val amount: Long
            get() = checkout.amount

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Payment> {
                // Reads checkout, reference, type and checkoutId in the order writeToParcel writes
                // them; only reference may be null, so it alone is read without !!.
                override fun createFromParcel(source: Parcel): Payment = Payment(
                    source.readParcelable<QrcCheckout>(Payment::class.java.classLoader)!!,
                    source.readString(),
                    source.readParcelable<QrcPaymentType>(Payment::class.java.classLoader)!!,
                    source.readSerializable() as UUID
                )

                override fun newArray(size: Int): Array<Payment?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(checkout, flags)
            dest.writeString(reference)
            dest.writeParcelable(type, flags)
            dest.writeSerializable(checkoutId)
        }
    }

    /**
     * With the default amount ActionUtils.FULL_REFUND the request covers the full amount; the type
     * is fixed and is left out of the constructor, equals and the parcel.
     */
    data class Refund(
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReference: String,
        override val refundReference: String,
        override val checkoutId: UUID
    ) : PayPalQrcAction(), QrcAction.QrcRefund, com.torlatro.sdk.features.Refund {

        @JvmOverloads
        constructor(
            amount: Long = ActionUtils.FULL_REFUND,
            paymentReference: String,
            refundReference: String
        ) : this(
            amount,
            paymentReference,
            refundReference,
            UUIDFactory.createUUID1()
        )

        override val type = QrcPaymentType.PayPal

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Refund> {
                // Reads in writeToParcel's order: a long, two non-null strings and a serialized
                // UUID.
                override fun createFromParcel(source: Parcel): Refund = Refund(
                    source.readLong(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readSerializable() as UUID
                )

                override fun newArray(size: Int): Array<Refund?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(amount)
            dest.writeString(paymentReference)
            dest.writeString(refundReference)
            dest.writeSerializable(checkoutId)
        }
    }
}
