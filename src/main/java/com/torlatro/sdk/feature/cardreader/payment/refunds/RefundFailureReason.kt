/*
 * Models the ways a card-reader refund can fail as a closed set of failure types. Each type
 * carries a human-readable description that can be passed between Android components as a
 * Parcelable. Every subtype follows one pattern: the primary constructor takes ready text, a
 * second constructor turns a string resource id into text through Translations using the device
 * locale, and a third picks the subtype's default resource. Parceling writes only the description
 * string, and each companion CREATOR rebuilds the same subtype from that one string. Because the
 * base is sealed, a when over RefundFailureReason can cover every subtype without an else branch.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.ui.FailureReason

/**
 * Implements FailureReason so refund failures can go wherever a generic failure is expected. The
 * base itself is not Parcelable; each subtype adds that on its own.
 */
sealed class RefundFailureReason : FailureReason {

    /**
     * Text shown for this failure, and the only state any subtype keeps. Subtypes fill it either
     * directly or from a translated string resource.
     */
    abstract val description: String

    /**
     * General refund failure, and the parcel shape every sibling copies. Adding a field here means
     * changing writeToParcel and createFromParcel in every subtype to match.
     */
    class Failed(
        override val description: String
    ) : RefundFailureReason(), Parcelable {

        /**
         * Resolves a resource id, for example R.string.refunds_failure_generic, into text using
         * the device locale, then delegates to the primary constructor. Translation therefore
         * happens once, at construction, and the stored description keeps that language even if
         * the locale changes later.
         */
        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Convenience form that needs only Translations and supplies the generic refund failure
         * message as the text.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_generic, translations)

        /**
         * Returns only the type name, so logging this object never prints the translated
         * description. Read description directly when the text is needed.
         */
        override fun toString() = "Failed"

        /**
         * Zero tells Android the parcel holds no special objects such as file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }
        /**
         * Writes the description as the single parcel entry and ignores flags. createFromParcel
         * must read exactly one string at the same position to stay in step.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks
         * up when unparceling this class.
         */
        companion object CREATOR : Parcelable.Creator<Failed> {
            // Yields null when the parcel or its description is missing
            override fun createFromParcel(parcel: Parcel?): Failed? {
                // The read string goes straight into the primary constructor, so the receiving
                // side does no translation and the text arrives in the sender's locale.
                return parcel?.readString()?.let { Failed(it) }
            }

            /**
             * Returns an array of the requested size with every slot null, ready to be filled by
             * the caller.
             */
            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-string parcel layout as Failed, with its own default resource.
     */
    class NotFound(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the not-found refund message.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_not_found, translations)

        override fun toString() = "NotFound"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(parcel: Parcel?): NotFound? {
                // Rebuilds a NotFound from the one stored string. A null parcel or a null string
                // gives null instead of an instance.
                return parcel?.readString()?.let { NotFound(it) }
            }

            override fun newArray(size: Int): Array<NotFound?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NotAuthorized(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the not-authorized refund message; pass another resource id through the
         * two-argument constructor for different wording.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_not_authorized, translations)

        override fun toString() = "NotAuthorized"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel?): NotAuthorized? {
                // Mirrors writeToParcel by reading one string and wrapping it without translation.
                return parcel?.readString()?.let { NotAuthorized(it) }
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NotRefundable(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Uses the same generic resource as Failed, so the default texts of the two types are
         * identical. Only the type, or its toString, tells them apart.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_generic, translations)

        override fun toString() = "NotRefundable"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<NotRefundable> {
            override fun createFromParcel(parcel: Parcel?): NotRefundable? {
                // Unparcels to NotRefundable specifically. A parcel written by Failed holds the
                // same single string, so the CREATOR used decides the resulting type.
                return parcel?.readString()?.let { NotRefundable(it) }
            }

            override fun newArray(size: Int): Array<NotRefundable?> {
                return arrayOfNulls(size)
            }
        }
    }

    class PartialRefundNotSupported(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the partial-refund-not-supported message.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_partial_not_supported, translations)

        override fun toString() = "PartialRefundNotSupported"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<PartialRefundNotSupported> {
            override fun createFromParcel(parcel: Parcel?): PartialRefundNotSupported? {
                return parcel?.readString()?.let { PartialRefundNotSupported(it) }
            }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> {
                return arrayOfNulls(size)
            }
        }
    }

    class AlreadyRefunded(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the already-refunded message.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_already_refunded, translations)

        override fun toString() = "AlreadyRefunded"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<AlreadyRefunded> {
            override fun createFromParcel(parcel: Parcel?): AlreadyRefunded? {
                // Reads the one string and wraps it, keeping the same write and read order as the
                // other subtypes.
                return parcel?.readString()?.let { AlreadyRefunded(it) }
            }

            override fun newArray(size: Int): Array<AlreadyRefunded?> {
                return arrayOfNulls(size)
            }
        }
    }

    class AmountTooHigh(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the amount-too-high message.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_amount_too_high, translations)

        override fun toString() = "AmountTooHigh"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<AmountTooHigh> {
            override fun createFromParcel(parcel: Parcel?): AmountTooHigh? {
                return parcel?.readString()?.let { AmountTooHigh(it) }
            }

            override fun newArray(size: Int): Array<AmountTooHigh?> {
                return arrayOfNulls(size)
            }
        }
    }

    class InsufficientFunds(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the insufficient-funds message.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_insufficient_funds, translations)

        override fun toString() = "InsufficientFunds"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<InsufficientFunds> {
            override fun createFromParcel(parcel: Parcel?): InsufficientFunds? {
                return parcel?.readString()?.let { InsufficientFunds(it) }
            }

            override fun newArray(size: Int): Array<InsufficientFunds?> {
                return arrayOfNulls(size)
            }
        }
    }

    class RefundExpired(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the refund-expired message.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_expired, translations)

        override fun toString() = "RefundExpired"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<RefundExpired> {
            override fun createFromParcel(parcel: Parcel?): RefundExpired? {
                // Returns null rather than an instance with missing text when the parcel yields no
                // string.
                return parcel?.readString()?.let { RefundExpired(it) }
            }

            override fun newArray(size: Int): Array<RefundExpired?> {
                return arrayOfNulls(size)
            }
        }
    }

    class TechnicalError(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Unlike the refund-specific defaults above, this reuses a general technical error title
         * resource instead of a refunds_ message.
         */
        constructor(translations: Translations) : this(R.string.technical_error_abort_title, translations)

        override fun toString() = "TechnicalError"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(parcel: Parcel?): TechnicalError? {
                return parcel?.readString()?.let { TechnicalError(it) }
            }

            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NetworkError(
        override val description: String,
    ) : RefundFailureReason(), Parcelable {

        constructor(description: Int, translations: Translations) :
                this(translations.translate(Translations.LocaleSource.Device, description))

        /**
         * Defaults to the shared no-internet-connection message rather than a refund-specific one.
         */
        constructor(translations: Translations) : this(R.string.no_internet_connection_error, translations)

        override fun toString() = "NetworkError"

        override fun describeContents(): Int {
            return 0
        }
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel?): NetworkError? {
                // Rebuilds a NetworkError from the single stored string. If writeToParcel ever
                // writes more values, the reads here must follow in the same order.
                return parcel?.readString()?.let { NetworkError(it) }
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }
    }

}
