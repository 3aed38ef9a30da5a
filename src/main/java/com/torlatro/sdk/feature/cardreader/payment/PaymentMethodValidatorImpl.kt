/*
 * Validates a payment amount against the CARD limits for the transaction's currency. If the
 * currency has no entry, or has no CARD entry, the check fails with a matching reason. Otherwise
 * the maximum is checked first and then the minimum, and the titles and messages are translated in
 * the device locale.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource

internal class PaymentMethodValidatorImpl(private val translations: Translations) : PaymentMethodValidator {

    override fun validate(info: TransactionInfo, configs: List<PaymentMethodConfiguration>): PaymentMethodValidator.Result {
        // Compares the currency code as a plain string with each stored currency.
        val ofCurrency = configs.filter { it.currency == info.currency.currencyCode }
        if (ofCurrency.isEmpty()) return failed(TransactionFailureReason.EmptyConfiguration(translations))
        // When several CARD entries share the currency, the first one is used.
        val card = ofCurrency.firstOrNull { it.method == METHOD_CARD }
            ?: return failed(TransactionFailureReason.PaymentMethodNotSupported(translations))
        val min = card.minAmount
        val max = card.maxAmount
        // A null limit is skipped, and both bounds are inclusive. Example: with max 5000 and min
        // 100, an amount of 6000 gives AboveMaximum, 50 gives BelowMinimum, and 100 or 5000
        // passes. If min were above max, an amount over max would report AboveMaximum first.
        return when {
            max != null && info.amount > max -> failed(
                TransactionFailureReason.AboveMaximum(
                    translations.translate(LocaleSource.Device, R.string.payment_amount_above_maximum_title),
                    translations.translate(LocaleSource.Device, R.string.payment_amount_above_maximum_message),
                    max,
                    info.currency,
                )
            )
            min != null && info.amount < min -> failed(
                TransactionFailureReason.BelowMinimum(
                    translations.translate(LocaleSource.Device, R.string.payment_amount_below_minimum_title),
                    translations.translate(LocaleSource.Device, R.string.payment_amount_below_minimum_message),
                    min,
                    info.currency,
                )
            )
            else -> PaymentMethodValidator.Result.Ok
        }
    }

    private fun failed(reason: TransactionFailureReason) = PaymentMethodValidator.Result.Failed(reason)

    private companion object {
        // Compared exactly, case included.
        const val METHOD_CARD = "CARD"
    }
}
