/*
 * Defines the closed set of reasons an offline card payment can be refused. Each reason carries a
 * title and a description that are already translated into the device locale. The private
 * constructor turns two string resource ids into text through Translations and passes the strings
 * to TransactionFailureReason, so each subclass only picks its resources. Both
 * OfflineTransactionValidatorImpl and toTransactionFailureReason create these objects, and because
 * translation happens during construction, a Translations instance is needed wherever one is
 * built.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations

sealed class OfflineTransactionFailureReason(title: String, description: String) : TransactionFailureReason(title, description) {
    /**
     * Both resource ids are resolved with LocaleSource.Device while the object is being built.
     * Only the resulting strings are passed up, so the text is fixed at creation time and does not
     * follow a later locale change.
     */
    private constructor(title:Int, description: Int, translations: Translations): this(translations.translate(Translations.LocaleSource.Device, title), translations.translate(Translations.LocaleSource.Device, description))

    /**
     * From here through OfflineTechnicalError, every reason uses the same technical-error
     * resource. Code that must tell these reasons apart should match on the subclass type or its
     * toString, not on the displayed text.
     */
    class OfflineFeatureNotEnabled(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        // Returns a fixed name instead of the default class name with a hash code, giving logs a
        // stable, readable label; every subclass below follows the same pattern.
        override fun toString() = "OfflineFeatureNotEnabled"
    }

    class OfflineFeatureNotAvailable(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineFeatureNotAvailable"
    }

    /**
     * Produced both by the validator's own age check on the oldest stored offline payment and by
     * the mapping from MaxTimeExceeded.
     */
    class OfflineMaxTimeExceeded(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineMaxTimeExceeded"
    }

    class OfflineAmountTooHigh(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineAmountTooHigh"
    }

    class OfflineAmountTooLow(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineAmountTooLow"
    }

    class OfflineStorageLimitReached(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineStorageLimitReached"
    }

    class OfflineAmountLimitReached(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineAmountLimitReached"
    }


    /**
     * This one type covers several causes. The validator returns it for an unsupported
     * store-and-forward configuration and for any reader model other than DatecsV3, and the
     * mapping returns it for ReaderNotPaired and ReaderNotSupported.
     */
    class OfflineReaderNotSupport(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineReaderNotSupport"
    }

    class OfflineDeviceNotSupport(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineDeviceNotSupport"
    }

    class OfflineReaderSoftwareOutOfDate(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineReaderSoftwareOutOfDate"
    }

    /**
     * Fallback target of toTransactionFailureReason for any card failure reason that it does not
     * map explicitly.
     */
    class OfflineTechnicalError(translations: Translations) : OfflineTransactionFailureReason(R.string.technical_error_abort_title, R.string.technical_error_abort_title, translations) {
        override fun toString() = "OfflineTechnicalError"
    }

    // FailureReason by card reader
    class OfflineCanceledByReader(translations: Translations) : OfflineTransactionFailureReason(R.string.purchase_canceled, R.string.purchase_canceled, translations) {
        override fun toString() = "OfflineCanceledByReader"
    }
    /**
     * The reader-reported failures from here to the end share the payment-declined title and text,
     * so the user sees one declined message whichever check failed.
     */
    class OfflineReaderResponseInvalid(translations: Translations) : OfflineTransactionFailureReason(R.string.payment_declined_title, R.string.payment_declined_text, translations) {
        override fun toString() = "OfflineReaderResponseInvalid"
    }

    class OfflineCemCheckFailed(translations: Translations) : OfflineTransactionFailureReason(R.string.payment_declined_title, R.string.payment_declined_text, translations) {
        override fun toString() = "OfflineCemCheckFailed"
    }

    class OfflineTvrCheckFailed(translations: Translations) : OfflineTransactionFailureReason(R.string.payment_declined_title, R.string.payment_declined_text, translations) {
        override fun toString() = "OfflineTvrCheckFailed"
    }

    class OfflineTsiCheckFailed(translations: Translations) : OfflineTransactionFailureReason(R.string.payment_declined_title, R.string.payment_declined_text, translations) {
        override fun toString() = "OfflineTsiCheckFailed"
    }

    class OfflineAedCheckFailed(translations: Translations) : OfflineTransactionFailureReason(R.string.payment_declined_title, R.string.payment_declined_text, translations) {
        override fun toString() = "OfflineAedCheckFailed"
    }

    class OfflineAidCheckFailed(translations: Translations) : OfflineTransactionFailureReason(R.string.payment_declined_title, R.string.payment_declined_text, translations) {
        override fun toString() = "OfflineAidCheckFailed"
    }
}
