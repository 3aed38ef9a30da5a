/*
 * Models every card reader request as a subclass of one sealed class, so callers choose a flow by
 * the concrete type they construct and hand it on as a Parcelable action. Each subclass writes its
 * fields to a Parcel in a fixed order, and its CREATOR reads them back in that same order, so the
 * two must always change together. Nullable values are stored as a presence flag followed by the
 * value, and stateless objects store a single placeholder int. The companion casts a completed
 * result to the result type of a given flow, and a top-level extension maps failure reasons to
 * offline ones.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TippingStyle
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardAction.CardPayment
import com.torlatro.sdk.feature.cardreader.ui.CardAction.CardRefund
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Headless
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.ui.TorlatroApiResult
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.FailureReason

public sealed class CardReaderAction : CardAction {
    /**
     * All subclasses share the id defined on CardReaderFeature.Configuration.
     */
    override val featureId: String = CardReaderFeature.Configuration.ID

    /**
     * Opens tipping settings for the given reader model.
     *
     * @param readerModel The reader model the settings apply to.
     * @param marketUri The authority and path uri of the market for tipping api.
     * @param showRefundTipToggle boolean that overrides whether the refund tip toggle is shown
     */
    public data class TippingSettings(
        val readerModel: ReaderModel,
        val marketUri: String? = null,
        val showRefundTipToggle: Boolean? = null,
    ) : CardReaderAction(), Information {
        /**
         * Java callers get a no-argument constructor that uses the V3 reader model, with no market
         * uri and no toggle override.
         */
        @JvmOverloads
        public constructor() : this(ReaderModel.DatecsV3)

        /**
         * Reads the fields in the order writeToParcel writes them. The toggle starts with a flag
         * int where zero means null; a second int follows only when the flag is nonzero, and it
         * reads as false when zero and true otherwise. For example, true is stored as the ints 1
         * then 1, false as 1 then 0, and null as the single int 0.
         */
        private constructor(parcel: Parcel) : this(
            readerModel = parcel.readParcelable(TippingSettings::class.java.classLoader)!!,
            marketUri = parcel.readString(),
            showRefundTipToggle = when (parcel.readInt()) {
                0b0_000000_00 -> null
                else -> parcel.readInt() != 0b0_000000_00
            }
        )

        /**
         * Writes the reader model, the market uri and then the toggle. The second toggle int is
         * written only for a non-null toggle, which matches the branch in the parcel constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(readerModel, flags)
            parcel.writeString(marketUri)
            when (showRefundTipToggle) {
                null -> parcel.writeInt(0b0_000000_00)
                else -> {
                    parcel.writeInt(0b0_000000_01)
                    parcel.writeInt(if (showRefundTipToggle!!) 0b0_000000_01 else 0b0_000000_00) // true/false
                }
            }
        }

        /**
         * No file descriptors are carried, so the content flags are zero; the same holds for every
         * describeContents in this file.
         */
        override fun describeContents(): Int = 0b0_000000_00

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<TippingSettings> = object : Parcelable.Creator<TippingSettings> {
                override fun createFromParcel(parcel: Parcel): TippingSettings = TippingSettings(parcel)

                // Returns an array of nulls for the platform to fill.
                override fun newArray(size: Int): Array<TippingSettings?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Headless request that retrieves a stored card transaction by its reference id. The id is its
     * only parcelled field.
     */
    public data class Transaction(
        val referenceId: String,
    ) : CardReaderAction(), Headless {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(referenceId)
        }

        override fun describeContents(): Int = 0b0_000000_00

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<Transaction> = object : Parcelable.Creator<Transaction> {
                // The non-null assertion throws if the parcel holds a null string here.
                override fun createFromParcel(parcel: Parcel): Transaction =
                        Transaction(referenceId = parcel.readString()!!)

                override fun newArray(size: Int): Array<Transaction?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Payment action will trigger payment flow.
     *
     * @param reference Reference which will be linked to payment.
     * @param amount Payment amount.
     * @param tippingConfiguration Tipping configuration used for the payment.
     * @param enableInstallments Indicates whether installments should be enabled if supported by the payment provider.
     * @param readerPaymentProperties instance of [ReaderPaymentProperties] to display one or more optional payment steps
     */
    public data class Payment public constructor(
        override val reference: TransactionReference,
        override val amount: Long,
        override val tippingConfiguration: InternalTippingConfiguration? = null,
        override val enableInstallments: Boolean = true,
        override val hasAlternatives: Boolean = false,
        override val readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default(),
        override val processingMode: ProcessingMode = ProcessingMode.ONLINE
    ) :
        CardReaderAction(), CardPayment, com.torlatro.sdk.features.Payment {
        /**
         * Reads in the same order as writeToParcel. Only tippingConfiguration may come back null;
         * the other parcelables are asserted non-null. Booleans are stored as ints, and any
         * nonzero int reads as true.
         */
        private constructor(parcel: Parcel) : this(
            reference = parcel.readParcelable(Payment::class.java.classLoader)!!,
            amount = parcel.readLong(),
            tippingConfiguration = parcel.readParcelable(Payment::class.java.classLoader),
            enableInstallments = parcel.readInt() != 0b0_000000_00,
            hasAlternatives = parcel.readInt() != 0b0_000000_00,
            readerPaymentProperties = parcel.readParcelable(Payment::class.java.classLoader)!!,
            processingMode = parcel.readParcelable(Payment::class.java.classLoader)!!
        )

        /**
         * Takes the public TippingConfiguration and converts it to the internal form when present.
         * hasAlternatives and processingMode are not passed, so they keep their defaults of false
         * and ONLINE.
         */
        @JvmOverloads
        constructor(
            reference: TransactionReference,
            amount: Long,
            tippingConfiguration: TippingConfiguration? = null,
            enableInstallments: Boolean = true,
            readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default()
        ) : this(
            reference, amount, tippingConfiguration?.toInternalTippingConfiguration(), enableInstallments,
            readerPaymentProperties = readerPaymentProperties
        )

        /**
         * The style is converted with toTippingConfiguration before delegating, together with an
         * explicit false. processingMode is never passed here, so it stays ONLINE.
         */
        @Deprecated(message = "Use TippingConfiguration instead", level = DeprecationLevel.WARNING)
        @JvmOverloads
        constructor(
            reference: TransactionReference,
            amount: Long,
            tippingStyle: TippingStyle,
            enableInstallments: Boolean = true
        ) : this(reference, amount, tippingStyle.toTippingConfiguration(), enableInstallments, false)

        /**
         * This field order defines the parcel layout: reference, amount, tipping, the two boolean
         * ints, properties and processing mode. If a field is inserted here without the same
         * change in the parcel constructor, every later field is read from the wrong position.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(reference, flags)
            parcel.writeLong(amount)
            parcel.writeParcelable(tippingConfiguration, flags)
            // For example, enableInstallments true with hasAlternatives false writes 1 and then 0.
            parcel.writeInt(if (enableInstallments) 0b0_000000_01 else 0b0_000000_00)
            parcel.writeInt(if (hasAlternatives) 0b0_000000_01 else 0b0_000000_00)
            parcel.writeParcelable(readerPaymentProperties, flags)
            parcel.writeParcelable(processingMode, flags)
        }

        override fun describeContents(): Int = 0b0_000000_00

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<Payment> = object : Parcelable.Creator<Payment> {
                override fun createFromParcel(parcel: Parcel): Payment = Payment(parcel)

                override fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Offline payment action will trigger payment flow.
     *
     * @param reference Reference which will be linked to payment.
     * @param amount Payment amount.
     * @param tippingConfiguration Tipping configuration used for the payment.
     * @param enableInstallments Indicates whether installments should be enabled if supported by the payment provider.
     * @param readerPaymentProperties instance of [ReaderPaymentProperties] to display one or more optional payment steps
     */
    public data class OfflinePayment public constructor(
        override val reference: TransactionReference,
        override val amount: Long,
        override val tippingConfiguration: InternalTippingConfiguration? = null,
        override val enableInstallments: Boolean = true,
        override val hasAlternatives: Boolean = false,
        override val readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default(),
        override val processingMode: ProcessingMode = ProcessingMode.OFFLINE
    ) : CardReaderAction(), CardPayment, com.torlatro.sdk.features.Payment {
        /**
         * Uses the same layout as Payment. processingMode is read from the parcel rather than
         * taken from the default, so an unparcelled OfflinePayment keeps whatever mode it was
         * built with.
         */
        private constructor(parcel: Parcel) : this(
            reference = parcel.readParcelable(OfflinePayment::class.java.classLoader)!!,
            amount = parcel.readLong(),
            tippingConfiguration = parcel.readParcelable(OfflinePayment::class.java.classLoader),
            enableInstallments = parcel.readInt() != 0b0_000000_00,
            hasAlternatives = parcel.readInt() != 0b0_000000_00,
            readerPaymentProperties = parcel.readParcelable(OfflinePayment::class.java.classLoader)!!,
            processingMode = parcel.readParcelable(OfflinePayment::class.java.classLoader)!!
        )

        /**
         * Differs from the matching Payment constructor only in the resulting processingMode,
         * which is OFFLINE because it is not passed.
         */
        @JvmOverloads
        constructor(
            reference: TransactionReference,
            amount: Long,
            tippingConfiguration: TippingConfiguration? = null,
            enableInstallments: Boolean = true,
            readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default()
        ) : this(
            reference, amount, tippingConfiguration?.toInternalTippingConfiguration(), enableInstallments,
            readerPaymentProperties = readerPaymentProperties
        )

        /**
         * As in Payment, the style is converted and delegated with an explicit false. Here the
         * unpassed processingMode defaults to OFFLINE.
         */
        @Deprecated(message = "Use TippingConfiguration instead", level = DeprecationLevel.WARNING)
        @JvmOverloads
        constructor(
            reference: TransactionReference,
            amount: Long,
            tippingStyle: TippingStyle,
            enableInstallments: Boolean = true
        ) : this(reference, amount, tippingStyle.toTippingConfiguration(), enableInstallments, false)

        /**
         * Writes the same sequence as Payment.writeToParcel, so both classes share one parcel
         * layout but keep separate CREATORs.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(reference, flags)
            parcel.writeLong(amount)
            parcel.writeParcelable(tippingConfiguration, flags)
            parcel.writeInt(if (enableInstallments) 0b0_000000_01 else 0b0_000000_00)
            parcel.writeInt(if (hasAlternatives) 0b0_000000_01 else 0b0_000000_00)
            parcel.writeParcelable(readerPaymentProperties, flags)
            parcel.writeParcelable(processingMode, flags)
        }

        override fun describeContents(): Int = 0b0_000000_00

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<OfflinePayment> = object : Parcelable.Creator<OfflinePayment> {
                override fun createFromParcel(parcel: Parcel): OfflinePayment = OfflinePayment(parcel)

                override fun newArray(size: Int): Array<OfflinePayment?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Indicates which refund should be completed.
     *
     * @param paymentReferenceId Reference to payment belonging to this refund.
     */
    public data class Refund(
        override val refundReference: TransactionReference,
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReferenceId: String? = null,
        val receiptNumber: String? = null,
        val taxAmount: Long? = null,
    ) : CardReaderAction(), CardRefund, com.torlatro.sdk.features.Refund {
        /**
         * Reads refundReference, amount, the two nullable strings and then the taxAmount flag. The
         * long follows only when the flag is nonzero, so a null tax amount takes one int and a set
         * one takes an int plus a long. An omitted amount defaults to ActionUtils.FULL_REFUND at
         * construction.
         */
        private constructor(parcel: Parcel) : this(
            refundReference = parcel.readParcelable(Refund::class.java.classLoader)!!,
            amount = parcel.readLong(),
            paymentReferenceId = parcel.readString(),
            receiptNumber = parcel.readString(),
            taxAmount = when (parcel.readInt()) {
                0b0_000000_00 -> null
                else -> parcel.readLong()
            }
        )

        /**
         * paymentReferenceId may be written as null even though validate rejects a null id,
         * because parcelling does not call validate.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(refundReference, flags)
            parcel.writeLong(amount)
            parcel.writeString(paymentReferenceId)
            parcel.writeString(receiptNumber)
            // Writes a presence flag and then the value, mirroring the branch in the parcel
            // constructor.
            when (taxAmount) {
                null -> parcel.writeInt(0b0_000000_00)
                else -> {
                    parcel.writeInt(0b0_000000_01)
                    parcel.writeLong(taxAmount!!)
                }
            }
        }

        override fun describeContents(): Int = 0b0_000000_00

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<Refund> = object : Parcelable.Creator<Refund> {
                override fun createFromParcel(parcel: Parcel): Refund = Refund(parcel)

                override fun newArray(size: Int): Array<Refund?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Carries an app link uri for pairing a reader. isActionValid and screen in CardReaderFeature
     * read it through the applink helpers.
     */
    public data class DirectPair(
        val uri: Uri,
    ) : CardReaderAction(), Information {
        /**
         * The uri is read back as a Parcelable and asserted non-null.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(DirectPair::class.java.classLoader)!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(uri, flags)
        }

        override fun describeContents(): Int = 0b0_000000_00

        public companion object {
            @JvmField
            public val CREATOR: Parcelable.Creator<DirectPair> = object : Parcelable.Creator<DirectPair> {
                override fun createFromParcel(parcel: Parcel): DirectPair = DirectPair(parcel)

                override fun newArray(size: Int): Array<DirectPair?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Groups the headless offline queries. Each one is answered synchronously by headlessApi in
     * CardReaderFeature rather than by a screen.
     */
    public sealed class Offline : CardReaderAction(), Headless {
        /**
         * Gets the total amount of stored offline payments (awaiting processing)
         */
        public object GetTotalStoredAmount : Offline(), Parcelable {
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // The object has no state, so it writes a single placeholder int only to give the
                // parcel some content.
                parcel.writeInt(0b0_000000_01)
            }

            override fun describeContents(): Int = 0b0_000000_00

            @JvmField
            public val CREATOR: Parcelable.Creator<GetTotalStoredAmount> = object : Parcelable.Creator<GetTotalStoredAmount> {
                override fun createFromParcel(parcel: Parcel): GetTotalStoredAmount {
                    // Consumes the placeholder int so the parcel position stays aligned, then
                    // returns the singleton, so unparcelling never creates a second instance.
                    parcel.readInt()
                    return GetTotalStoredAmount
                }

                override fun newArray(size: Int): Array<GetTotalStoredAmount?> = arrayOfNulls(size)
            }
        }

        /**
         * Gets stored offline payments (awaiting processing)
         */
        public object GetOfflinePayments : Offline(), Parcelable {
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Uses the same placeholder layout as GetTotalStoredAmount.
                parcel.writeInt(0b0_000000_01)
            }

            override fun describeContents(): Int = 0b0_000000_00

            @JvmField
            public val CREATOR: Parcelable.Creator<GetOfflinePayments> = object : Parcelable.Creator<GetOfflinePayments> {
                override fun createFromParcel(parcel: Parcel): GetOfflinePayments {
                        parcel.readInt()
                        return GetOfflinePayments
                    }

                override fun newArray(size: Int): Array<GetOfflinePayments?> = arrayOfNulls(size)
            }
        }

        /**
         * Checks if offline payment support is enabled on current merchant
         */
        public object VerifyOfflinePaymentSupport : Offline(), Parcelable {
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Uses the same placeholder layout as GetTotalStoredAmount.
                parcel.writeInt(0b0_000000_01)
            }

            override fun describeContents(): Int = 0b0_000000_00

            @JvmField
            public val CREATOR: Parcelable.Creator<VerifyOfflinePaymentSupport> = object : Parcelable.Creator<VerifyOfflinePaymentSupport> {
                override fun createFromParcel(parcel: Parcel): VerifyOfflinePaymentSupport {
                        parcel.readInt()
                        return VerifyOfflinePaymentSupport
                    }

                override fun newArray(size: Int): Array<VerifyOfflinePaymentSupport?> = arrayOfNulls(size)
            }
        }

        /**
         * Verifies if offline payment is possible now or not, optionally with a specific amount
         */
        public data class VerifyOfflinePaymentReadiness(
            val amount: Long? = null,
        ) : Offline(), Parcelable {
            /**
             * A null amount is stored as a zero flag with no long after it. headlessApi passes the
             * amount, null or not, on to checkAvailability.
             */
            private constructor(parcel: Parcel) : this(
                amount = when (parcel.readInt()) {
                    0b0_000000_00 -> null
                    else -> parcel.readLong()
                }
            )

            /**
             * Writes the flag first and the amount second, in the order the parcel constructor
             * reads them.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                when (amount) {
                    null -> parcel.writeInt(0b0_000000_00)
                    else -> {
                        parcel.writeInt(0b0_000000_01)
                        parcel.writeLong(amount!!)
                    }
                }
            }

            override fun describeContents(): Int = 0b0_000000_00

            public companion object {
                @JvmField
                public val CREATOR: Parcelable.Creator<VerifyOfflinePaymentReadiness> = object : Parcelable.Creator<VerifyOfflinePaymentReadiness> {
                    override fun createFromParcel(parcel: Parcel): VerifyOfflinePaymentReadiness =
                            VerifyOfflinePaymentReadiness(parcel)

                    override fun newArray(size: Int): Array<VerifyOfflinePaymentReadiness?> = arrayOfNulls(size)
                }
            }
        }

        /**
         * Gets current payment limits for offline payments
         */
        public object GetOfflinePaymentLimits : Offline(), Parcelable {
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Uses the same placeholder layout as the other offline objects.
                parcel.writeInt(0b0_000000_01)
            }

            override fun describeContents(): Int = 0b0_000000_00

            @JvmField
            public val CREATOR: Parcelable.Creator<GetOfflinePaymentLimits> = object : Parcelable.Creator<GetOfflinePaymentLimits> {
                override fun createFromParcel(parcel: Parcel): GetOfflinePaymentLimits {
                        parcel.readInt()
                        return GetOfflinePaymentLimits
                    }

                override fun newArray(size: Int): Array<GetOfflinePaymentLimits?> = arrayOfNulls(size)
            }
        }

        /**
         * Starts observing offline events
         */
        public object ObserveOfflineEvents : Offline(), Parcelable {
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Uses the same placeholder layout as the other offline objects.
                parcel.writeInt(0b0_000000_01)
            }

            override fun describeContents(): Int = 0b0_000000_00

            @JvmField
            public val CREATOR: Parcelable.Creator<ObserveOfflineEvents> = object : Parcelable.Creator<ObserveOfflineEvents> {
                override fun createFromParcel(parcel: Parcel): ObserveOfflineEvents {
                        parcel.readInt()
                        return ObserveOfflineEvents
                    }

                override fun newArray(size: Int): Array<ObserveOfflineEvents?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Opens reader settings.
     */
    public object Settings : CardReaderAction(), Information, Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Uses the same placeholder int as the offline objects, and createFromParcel reads it
            // back before returning the singleton.
            parcel.writeInt(0b0_000000_01)
        }

        override fun describeContents(): Int = 0b0_000000_00

        @JvmField
        public val CREATOR: Parcelable.Creator<Settings> = object : Parcelable.Creator<Settings> {
            override fun createFromParcel(parcel: Parcel): Settings {
                    parcel.readInt()
                    return Settings
                }

            override fun newArray(size: Int): Array<Settings?> = arrayOfNulls(size)
        }
    }

    /**
     * Casting helpers for Java and Kotlin callers. Each returns the receiver unchanged when it
     * already has the target type, and throws IllegalArgumentException when the completed result
     * belongs to another flow.
     */
    public companion object {
        /**
         * Casts the [TorlatroResult.Completed] result into [RefundResult.Completed].
         *
         * Used when you want to make [CardReaderAction.Refund] and you want to extract [RefundResult.Completed] for easier work.
         *
         * @return extracted [RefundResult.Completed]
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        public fun fromRefundResult(result: TorlatroResult.Completed<*>): RefundResult.Completed =
            result as? RefundResult.Completed ?: throw IllegalArgumentException("Payload is not RefundResult")

        /**
         * Casts the [TorlatroResult.Completed] result into [CardPaymentResult.Completed].
         *
         * Used when you want to make [CardReaderAction.Payment] and you want to extract [CardPaymentResult.Completed] for easier work.
         *
         * @return extracted [CardPaymentResult.Completed]
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        public fun fromPaymentResult(result: TorlatroResult.Completed<*>): CardPaymentResult.Completed =
            result as? CardPaymentResult.Completed
                ?: throw IllegalArgumentException("Payload is not CardPaymentResult")

        /**
         * Casts the [TorlatroResult.Completed] result into [RetrieveResult.Completed].
         *
         * Used when you want to make [CardReaderAction.Transaction] and you want to extract [RetrieveResult.Completed] for easier work.
         *
         * @return extracted [RetrieveResult.Completed]
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        public fun fromRetrieveTransactionResult(result: TorlatroResult.Completed<*>): RetrieveResult.Completed =
            result as? RetrieveResult.Completed
                ?: throw IllegalArgumentException("Payload is not RetrieveResult")


    }

    /**
     * Casts a nullable API result to the reified type T. A null receiver, or a result of any other
     * type, throws IllegalArgumentException naming the expected class.
     */
    internal inline fun <reified T : Any> TorlatroApiResult?.asPayload(): T =
        this as? T ?: throw IllegalArgumentException("TorlatroApiResult is not of type ${T::class.java}")
}

/**
 * Maps only NotAuthorized to a NotLoggedIn offline reason. Every other failure reason, including
 * other SDK reasons, becomes Unknown.
 */
fun FailureReason.toOfflinePaymentFailureReason(): OfflineCardFailureReason {
    return when (this) {
        is TorlatroSDKFailureReason.NotAuthorized -> OfflineCardFailureReason.NotLoggedIn()
        else -> OfflineCardFailureReason.Unknown
    }
}
