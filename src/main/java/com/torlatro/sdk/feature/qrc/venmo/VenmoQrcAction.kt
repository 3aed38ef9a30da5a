/*
 * Defines the Venmo actions of the qrc feature as a sealed hierarchy: payment, refund, transaction
 * by reference id and activation. Every subtype reports one shared featureId. Each subtype
 * implements Parcelable by hand, with a Creator that must read fields in exactly the order
 * writeToParcel writes them. Changing only one side of that pair corrupts the parcel.
 */
package com.torlatro.sdk.feature.qrc.venmo

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.toQrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Headless
import com.torlatro.sdk.features.Information

import java.util.UUID

sealed class VenmoQrcAction : QrcAction {
    /**
     * Taken from VenmoQrcFeature.Configuration for every subtype, so the feature id is never
     * parceled.
     */
    override val featureId: String = VenmoQrcFeature.Configuration.ID

    /**
     * checkoutId defaults to a new UUIDFactory id for each instance. Two Payments with equal
     * checkout and reference are therefore unequal unless the id is passed or copied.
     */
    data class Payment(override val checkout: QrcCheckout, override val reference: String?, override val checkoutId: UUID = UUIDFactory.createUUID1(), override val type: QrcPaymentType = QrcPaymentType.Venmo) : VenmoQrcAction(), QrcAction.QrcPayment, com.torlatro.sdk.features.Payment {
        constructor(amount: Long, reference: String) : this(checkout = amount.toQrcCheckout(), reference = reference)

        /**
         * Derived from checkout rather than stored, so it is not written to the parcel separately.
         */
        override val amount: Long
            get() = checkout.amount

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(checkout, flags)
            parcel.writeString(reference)
            parcel.writeSerializable(checkoutId)
            parcel.writeParcelable(type, flags)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        class Creator : Parcelable.Creator<Payment> {
            /**
             * The checkout and type read here are forced non-null, so a parcel lacking either
             * throws. reference may come back null.
             */
            override fun createFromParcel(parcel: Parcel) = Payment(checkout = parcel.readParcelable(Payment::class.java.classLoader)!!, reference = parcel.readString(), checkoutId = parcel.readSerializable() as UUID, type = parcel.readParcelable(Payment::class.java.classLoader)!!)

            override fun newArray(size: Int) = arrayOfNulls<Payment?>(size)
        }
    }

    /**
     * amount defaults to ActionUtils.FULL_REFUND. Both references are read back with !!, so a null
     * string in the parcel throws.
     */
    data class Refund(override val amount: Long = ActionUtils.FULL_REFUND, override val paymentReference: String, override val refundReference: String, override val checkoutId: UUID) : VenmoQrcAction(), QrcAction.QrcRefund, com.torlatro.sdk.features.Refund {
        @JvmOverloads
        constructor(amount: Long = ActionUtils.FULL_REFUND, paymentReference: String, refundReference: String) : this(amount, paymentReference, refundReference, UUIDFactory.createUUID1())

        /**
         * Fixed to Venmo and not parceled; every instance rebuilds it.
         */
        override val type = QrcPaymentType.Venmo

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(amount)
            parcel.writeString(paymentReference)
            parcel.writeString(refundReference)
            parcel.writeSerializable(checkoutId)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        class Creator : Parcelable.Creator<Refund> {
            override fun createFromParcel(parcel: Parcel) = Refund(amount = parcel.readLong(), paymentReference = parcel.readString()!!, refundReference = parcel.readString()!!, checkoutId = parcel.readSerializable() as UUID)

            override fun newArray(size: Int) = arrayOfNulls<Refund?>(size)
        }
    }

    /**
     * Carries only a reference id and is parceled as that single string.
     */
    data class Transaction(val referenceId: String) : VenmoQrcAction(), Headless {
        override val type = QrcPaymentType.Venmo

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(referenceId)

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        class Creator : Parcelable.Creator<Transaction> {
            override fun createFromParcel(parcel: Parcel) = Transaction(referenceId = parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<Transaction?>(size)
        }
    }

    object Activation : VenmoQrcAction(), Information {
        override val type = QrcPaymentType.Venmo

        override fun describeContents(): Int = 0

        /**
         * A placeholder int is written here, and createFromParcel reads and discards it before
         * returning the singleton. Both sides must change together.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1)

        @JvmField
        val CREATOR = Creator()

        class Creator : Parcelable.Creator<Activation> {
            override fun createFromParcel(parcel: Parcel): Activation {
                parcel.readInt()
                return Activation
            }

            override fun newArray(size: Int) = arrayOfNulls<Activation?>(size)
        }
    }
}
