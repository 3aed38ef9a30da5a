/*
 * Defines the four ways retrieving a card payment for a refund can fail. Each case carries an
 * already translated description and has a second constructor that looks up its own string
 * resource through Translations, so callers only pick the case. @Parcelize lets a reason be put
 * into a Bundle or Intent. toString names only the case, so logging a reason shows which case it
 * is but not the translated text.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why a card payment could not be retrieved for a refund. The description is translated with the
 * device locale when the reason is made.
 */
sealed class RetrieveCardPaymentFailureReason : FailureReason {
    abstract val description: String

    @Parcelize
    class NetworkError(override val description: String) : RetrieveCardPaymentFailureReason() {
        /**
         * The response callback also uses NetworkError for bodies that are not JSON or fail to
         * parse, not only for lost connections.
         */
        constructor(translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, R.string.no_internet_connection_error))

        override fun toString() = "NetworkError"
    }

    @Parcelize
    class NotAuthorized(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, R.string.refunds_failure_not_authorized))

        override fun toString() = "NotAuthorized"
    }

    @Parcelize
    class NotFound(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, R.string.refunds_failure_not_found))

        override fun toString() = "NotFound"
    }

    @Parcelize
    class TechnicalError(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, R.string.refunds_failure_generic))

        override fun toString() = "TechnicalError"
    }
}
