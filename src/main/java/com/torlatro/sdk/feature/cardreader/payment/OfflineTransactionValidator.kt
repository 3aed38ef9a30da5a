/*
 * Declares the contract for deciding whether a payment may proceed offline, returning either Ok or
 * a Failed result that carries a translated OfflineTransactionFailureReason. The internal create
 * factory wires up OfflineTransactionValidatorImpl with its translations, payment manager and
 * analytics reporter.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

interface OfflineTransactionValidator {

    sealed class Result {
        /**
         * Ok is a singleton object, so callers can test for it with either == or is.
         */
        object Ok : Result()
        class Failed(val reason: OfflineTransactionFailureReason): Result()
    }

    /**
     * In OfflineTransactionValidatorImpl, this method first requires store-and-forward support in
     * the reader configuration and then runs the same checks as validateOfflineTransaction.
     */
    fun checkPrerequisites(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        readerConfig: ReaderConfiguration
    ): Result

    fun validateOfflineTransaction(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel
    ): Result

    companion object {
        internal fun create(
            translations: Translations,
            offlinePaymentManager: OfflinePaymentManager,
            reporter: StoreAndForwardAnalyticsReporter
        ): OfflineTransactionValidator = OfflineTransactionValidatorImpl(
            translations = translations,
            offlinePaymentManager = offlinePaymentManager,
            reporter = reporter
        )
    }
}
