/*
 * Models each reason a transaction can fail as a subclass with a user-facing title and
 * description. Most subclasses pass two string resource ids and a Translations instance to the
 * private constructor, which resolves both with the device locale while the object is built, so
 * the text is fixed from then on. The others take ready-made strings, plus data such as a backend
 * error, a transaction id or an amount limit with its currency. Many reasons share the generic
 * technical-error pair, so callers must tell them apart by type, not by text.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Currency

public sealed class TransactionFailureReason(public val title: String, public val description: String) {
    /**
     * Title is translated first, then description, both with LocaleSource.Device, before the
     * primary constructor stores them.
     */
    private constructor(
        title: Int,
        description: Int,
        translations: Translations
    ) : this(
        translations.translate(Translations.LocaleSource.Device, title),
        translations.translate(Translations.LocaleSource.Device, description)
    )

    /**
     * Gives only the subclass name, so logs of a reason never contain the translated text, the
     * backend error or the transaction id.
     */
    override fun toString(): String = "${this::class.simpleName}"

    /**
     * AuthRequired and InitializationFailed are internal, so they can be built only inside this
     * module, though callers still receive them as a TransactionFailureReason.
     */
    internal class AuthRequired(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    internal class InitializationFailed(translations: Translations) : TransactionFailureReason(
        R.string.restart_reader_title,
        R.string.restart_reader_message,
        translations
    )

    public class PinEntranceCanceled(translations: Translations) : TransactionFailureReason(
        R.string.purchase_canceled,
        R.string.purchase_canceled_description,
        translations
    )

    /**
     * EmptyResponse, PinEntranceCanceled, EmptyPayload, CanceledByUser and SignatureCanceled all
     * show the same purchase-canceled title and description.
     */
    public class EmptyResponse(translations: Translations) : TransactionFailureReason(
        R.string.purchase_canceled,
        R.string.purchase_canceled_description,
        translations
    )

    public class InvalidArguments(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class ReaderDisconnected(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class CantFetchDescriptors(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class EmptyCardEvent(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class NoInitTransactionCommand(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class NoCaptureGratuityCommand(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    /**
     * Uses the same timeout text as InstallmentsTimeout.
     */
    public class GratuityTimeout(translations: Translations) : TransactionFailureReason(
        R.string.purchase_timeout_title,
        R.string.purchase_timeout_message,
        translations
    )

    /**
     * Uses the same canceled-by-customer text as CanceledByReader.
     */
    public class GratuityCanceledByReader(translations: Translations) : TransactionFailureReason(
        R.string.purchase_cancelled_by_customer_title,
        R.string.purchase_cancelled_by_customer_message,
        translations
    )

    public class GratuityError(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class NoInitGratuityV3Command(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )
    
    /**
     * transactionId is a var that defaults to null, so it can be filled in after construction; in
     * CanceledByBackend it is a val.
     */
    public class BackendError(title: String, description: String, internal val error: String?, public var transactionId: String? = null) : TransactionFailureReason(title, description) {
        // Uses the unknown-error title with the purchase-canceled description, keeps the given
        // error and leaves transactionId null.
        public constructor(translations: Translations, error: String?,) : this (
            translations.translate(Translations.LocaleSource.Device, R.string.payment_unknown_error_text),
            translations.translate(Translations.LocaleSource.Device, R.string.purchase_canceled_description),
            error,
            null
        )
    }
    
    /**
     * Title and description are stored as given, with no translation; error is internal and so not
     * visible to code outside the module.
     */
    public class CanceledByBackend(
        title: String,
        description: String,
        internal val error: String?,
        public val transactionId: String? = null
    ) : TransactionFailureReason(title, description)

    public class EmptyContext(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class EmptyPayload(translations: Translations) : TransactionFailureReason(
        R.string.purchase_canceled,
        R.string.purchase_canceled_description,
        translations
    )

    public class UnsupportedConversation(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    /**
     * Only reason whose description reports a missing internet connection; its title is the
     * purchase-canceled one.
     */
    public class NetworkError(translations: Translations) : TransactionFailureReason(
        R.string.purchase_canceled,
        R.string.no_internet_connection_error,
        translations
    )

    public class CanceledByUser(translations: Translations) : TransactionFailureReason(
        R.string.purchase_canceled,
        R.string.purchase_canceled_description,
        translations
    )

    public class CanceledByReader(translations: Translations) : TransactionFailureReason(
        R.string.purchase_cancelled_by_customer_title,
        R.string.purchase_cancelled_by_customer_message,
        translations
    )

    /**
     * Combines the purchase-canceled title with the technical-error message.
     */
    public class SignatureTimeout(translations: Translations) : TransactionFailureReason(
        R.string.purchase_canceled,
        R.string.technical_error_abort_message,
        translations
    )

    public class SignatureCanceled(translations: Translations) : TransactionFailureReason(
        R.string.purchase_canceled,
        R.string.purchase_canceled_description,
        translations
    )

    /**
     * AboveMaximum and BelowMinimum take text built by the caller and carry the crossed limit as
     * maxAmount or minAmount with its Currency, so callers can read the limit without parsing the
     * description.
     */
    public class AboveMaximum(title: String, description: String, public val maxAmount: Long, public val currency: Currency) : TransactionFailureReason(title, description)
    public class BelowMinimum(title: String, description: String, public val minAmount: Long, public val currency: Currency) : TransactionFailureReason(title, description)

    public class RequireBankVerification(translations: Translations) : TransactionFailureReason(
        R.string.miss_bank_info_error_title,
        R.string.miss_bank_info_error_message,
        translations
    )

    public class EmptyConfiguration(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class EmptyMinimumAmount(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class PaymentMethodNotSupported(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class CurrencyNotSupported(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    public class InvalidSwipeData(translations: Translations) : TransactionFailureReason(
        R.string.technical_error_abort_title,
        R.string.technical_error_abort_message,
        translations
    )

    /**
     * Only reason that uses the payment-declined title, with a message about unsupported reader
     * software.
     */
    public class OutdatedSoftware(translations: Translations) : TransactionFailureReason(
        R.string.payment_declined_title,
        R.string.payment_unsupported_reader_software,
        translations
    )

    /**
     * Same timeout title and message as GratuityTimeout.
     */
    public class InstallmentsTimeout(translations: Translations) : TransactionFailureReason(
        R.string.purchase_timeout_title,
        R.string.purchase_timeout_message,
        translations
    )
}
