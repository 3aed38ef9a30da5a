/*
 * Converts an OfflineCardFailureReason from the availability check into the user-facing
 * OfflineTransactionFailureReason, translating its text through the given Translations and
 * creating a new instance on every call.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Several causes collapse into one result. NotLoggedIn and NotEligible both become
 * OfflineFeatureNotAvailable, and ReaderNotPaired and ReaderNotSupported both become
 * OfflineReaderNotSupport. Any subtype not listed falls to the else branch and becomes
 * OfflineTechnicalError. Because of that else branch, the compiler will not flag a newly added
 * card failure reason that needs its own mapping.
 */
fun OfflineCardFailureReason.toTransactionFailureReason(
    translations: Translations
): OfflineTransactionFailureReason =
    when (this) {
        is OfflineCardFailureReason.NotLoggedIn, is OfflineCardFailureReason.NotEligible ->
            OfflineTransactionFailureReason.OfflineFeatureNotAvailable(
                translations
            )
        is OfflineCardFailureReason.OfflinePaymentNotEnabled ->
            OfflineTransactionFailureReason.OfflineFeatureNotEnabled(
                translations
            )
        is OfflineCardFailureReason.MaxTimeExceeded ->
            OfflineTransactionFailureReason.OfflineMaxTimeExceeded(
                translations
            )
        is OfflineCardFailureReason.OfflineStorageLimitReached ->
            OfflineTransactionFailureReason.OfflineStorageLimitReached(
                translations
            )
        is OfflineCardFailureReason.OfflineAmountLimitReached ->
            OfflineTransactionFailureReason.OfflineAmountLimitReached(
                translations
            )
        is OfflineCardFailureReason.AmountTooHigh ->
            OfflineTransactionFailureReason.OfflineAmountTooHigh(
                translations
            )
        is OfflineCardFailureReason.AmountTooLow ->
            OfflineTransactionFailureReason.OfflineAmountTooLow(
                translations
            )
        is OfflineCardFailureReason.ReaderNotPaired, is OfflineCardFailureReason.ReaderNotSupported ->
            OfflineTransactionFailureReason.OfflineReaderNotSupport(
                translations
            )
        is OfflineCardFailureReason.DeviceNotSupported -> OfflineTransactionFailureReason.OfflineDeviceNotSupport(
            translations
        )
        is OfflineCardFailureReason.ReaderSoftwareOutOfDate -> OfflineTransactionFailureReason.OfflineReaderSoftwareOutOfDate(
            translations
        )
        else -> OfflineTransactionFailureReason.OfflineTechnicalError(
            translations
        )
    }
