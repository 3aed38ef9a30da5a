/*
 * Implements offline validation as a chain of checks that stops at the first failure.
 * checkPrerequisites first requires store-and-forward support and then delegates to
 * validateOfflineTransaction. That method checks the reader model and asks OfflinePaymentManager
 * whether an offline payment of this amount is available under the matching offline config. It
 * then rejects the payment when the oldest stored offline payment has exceeded the maximum offline
 * time. Availability failures that hit a count or amount limit are also reported to analytics
 * before the mapped reason is returned.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineAvailabilityValidator
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported

internal class OfflineTransactionValidatorImpl(
    private val translations: Translations,
    private val offlinePaymentManager: OfflinePaymentManager,
    private val reporter: StoreAndForwardAnalyticsReporter
) : OfflineTransactionValidator  {
    override fun checkPrerequisites(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        readerConfig: ReaderConfiguration
    ): OfflineTransactionValidator.Result {
        if (readerConfig.storeAndForwardSupport != StoreAndForwardSupported.Supported) {
            return OfflineTransactionValidator.Result.Failed(OfflineTransactionFailureReason.OfflineReaderNotSupport(translations))
        }
        return validateOfflineTransaction(transactionInfo, readerModel)
    }

    override fun validateOfflineTransaction(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel
    ): OfflineTransactionValidator.Result {
        val offlineConfigCheckResult = checkOfflineConfig(transactionInfo, readerModel);
        if (offlineConfigCheckResult is OfflineTransactionValidator.Result.Failed) {
            return offlineConfigCheckResult
        }
        // The age check runs only after the configuration and availability checks pass. A payment
        // blocked by both therefore gets the availability reason, not OfflineMaxTimeExceeded.
        val oldestOfflinePayment = offlinePaymentManager.oldestOfflinePayment
        if (offlinePaymentManager.isExceedMaxOfflineTime(oldestOfflinePayment)) {
            return OfflineTransactionValidator.Result.Failed(
                OfflineTransactionFailureReason.OfflineMaxTimeExceeded(translations)
            )
        }
        return OfflineTransactionValidator.Result.Ok
    }


    private fun checkOfflineConfig(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel
    ): OfflineTransactionValidator.Result {
        // Only DatecsV3 passes this check. Any other model fails here, before the config lookup,
        // with the same reason that an unsupported configuration produces.
        if (readerModel != ReaderModel.DatecsV3) {
            return OfflineTransactionValidator.Result.Failed(OfflineTransactionFailureReason.OfflineReaderNotSupport(translations))
        }
        // Takes the first config for this reader model. Null entries are skipped, because
        // null?.readerModel never equals a model. When no entry matches, null is passed on to
        // checkAvailability.
        val offlineConfig = transactionInfo.paymentConfiguration.offlineConfigs.firstOrNull {
            it?.readerModel == readerModel
        }
        val offlineValidateResult = offlinePaymentManager.checkAvailability(transactionInfo.amount, offlineConfig)
        // Any result other than Failed is treated as Ok.
        when (offlineValidateResult) {
            is OfflineAvailabilityValidator.ApiResult.Failed -> {
                reportStoreAndForwardExceededLimit(transactionInfo, offlineValidateResult.reason)
                return OfflineTransactionValidator.Result.Failed(offlineValidateResult.reason.toTransactionFailureReason(translations))
            }
            else -> return OfflineTransactionValidator.Result.Ok
        }
    }

    private fun reportStoreAndForwardExceededLimit(transactionInfo: TransactionInfo, reason: OfflineCardFailureReason) {
        // Only three limit reasons are reported, labelled TotalCount, TotalAmount and MaxAmount.
        // For any other reason the else branch returns from the function and no event is sent;
        // AmountTooLow, for example, still fails the payment but produces no analytics event.
        val limit = when(reason) {
            is OfflineCardFailureReason.OfflineStorageLimitReached -> "TotalCount"
            is OfflineCardFailureReason.OfflineAmountLimitReached -> "TotalAmount"
            is OfflineCardFailureReason.AmountTooHigh -> "MaxAmount"
            else -> return
        }
        reporter.report(StoreAndForwardAnalyticsReporter.Event.StoreAndForwardExceededLimit(transactionInfo, limit))
    }
}
