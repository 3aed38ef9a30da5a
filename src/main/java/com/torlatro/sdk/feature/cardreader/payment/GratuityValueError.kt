package com.torlatro.sdk.feature.cardreader.payment

import androidx.annotation.StringRes
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError

/**
 * Contains the details of a [TippingEventTagError][com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError]
 * if tipping with the reader has failed.
 */
sealed class GratuityValueError {

    /**
     * The total amount of payment including gratuity (tips).
     */
    abstract val totalAmount: Long

    /**
     * Title of the error. This would normally be used as the header of an error dialog.
     */
    abstract val title: String

    /**
     * Description of the error. This would normally be used as the body of an error dialog.
     */
    abstract val description: String

    /**
     * Set by each subclass through a default constructor argument, so callers normally don't pass
     * it.
     */
    abstract val v3ErrorType: TippingEventTagError

    internal class TooLow internal constructor(
        translations: Translations,
        amount: Long,
        override val v3ErrorType: TippingEventTagError = TippingEventTagError.TooLow,
    ) : GratuityValueError() {
        /**
         * Title and description are translated once, at construction, in the device locale. A
         * later locale change does not update an existing error.
         */
        override val title = translations.translate(LocaleSource.Device, R.string.gratuity_under_limit_title)
        override val description = translations.translate(LocaleSource.Device, R.string.gratuity_under_limit_body)
        /**
         * Stored as given. This class does not check it against any limit.
         */
        override val totalAmount = amount
    }

    /**
     * Unlike TooLow, the body text comes from a caller-supplied string resource. Only the title is
     * fixed.
     */
    internal class TooHigh internal constructor(
        translations: Translations,
        @StringRes message: Int,
        amount: Long,
        override val v3ErrorType: TippingEventTagError = TippingEventTagError.TooHigh,
    ) : GratuityValueError() {
        override val title = translations.translate(LocaleSource.Device, R.string.gratuity_over_limit_title)
        override val description = translations.translate(LocaleSource.Device, message)
        override val totalAmount = amount
    }
}
