/*
 * Defines the parcelable outcome of a card payment and maps internal failure reasons onto it. Each
 * result carries the reader connection type and implements the matching TorlatroResult variant
 * (Cancelled, Completed or Failed), which is how the payment screen hands it to the SDK.
 * toPaymentResult turns a TransactionFailureReason into a result: a few reasons map to specific
 * card failures, most internal ones become TechnicalError tagged with the reason's name, timeouts
 * and cancellations become Canceled, and offline reasons map to offline-specific failures.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.failure.CardFailureReason
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason

sealed class CardPaymentResult(): Parcelable {

    /**
     * Comes from the failed or completed state; the payment screen passes an empty string when
     * that value is null.
     */
    abstract val readerConnectionType: String

    @Parcelize
    class Canceled(
        val transactionId: String? = null,
        override val readerConnectionType: String
    ): CardPaymentResult(), TorlatroResult.Cancelled {
        /**
         * Shows only the transaction id, e.g. "Canceled[null]" for a cancel that has none.
         */
        override fun toString() = "Canceled[$transactionId]"
    }

    @Parcelize
    class Completed(
        override val payload: Transaction.ResultPayload,
        override val readerConnectionType: String
    ): CardPaymentResult(), TorlatroResult.Completed<Transaction.ResultPayload>

    @Parcelize
    class Failed(
        override val reason: CardFailureReason,
        override val readerConnectionType: String
    ): CardPaymentResult(), TorlatroResult.Failed

}

/**
 * A when expression with no else branch, so the compiler requires every failure reason to be
 * mapped here before new ones build.
 */
internal fun TransactionFailureReason.toPaymentResult(readerConnectionType: String): CardPaymentResult = when (this) {
    is TransactionFailureReason.AboveMaximum -> CardPaymentResult.Failed(CardFailureReason.AboveMaximum(), readerConnectionType)
    is TransactionFailureReason.BelowMinimum -> CardPaymentResult.Failed(CardFailureReason.BelowMinimum(), readerConnectionType)
    is TransactionFailureReason.AuthRequired -> CardPaymentResult.Failed(CardFailureReason.NotAuthorized(), readerConnectionType)
    is TransactionFailureReason.NetworkError -> CardPaymentResult.Failed(CardFailureReason.NetworkError(), readerConnectionType)

    is TransactionFailureReason.InvalidArguments -> CardPaymentResult.Failed(CardFailureReason.IllegalArguments(), readerConnectionType)

    is TransactionFailureReason.ReaderDisconnected -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("ReaderDisconnected"), readerConnectionType)
    is TransactionFailureReason.CantFetchDescriptors -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("CantFetchDescriptors"), readerConnectionType)
    is TransactionFailureReason.EmptyCardEvent -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyCardEvent"), readerConnectionType)
    is TransactionFailureReason.NoInitTransactionCommand -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("NoInitTransactionCommand"), readerConnectionType)
    is TransactionFailureReason.NoCaptureGratuityCommand -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("NoCaptureGratuityCommand"), readerConnectionType)
    is TransactionFailureReason.NoInitGratuityV3Command -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("NoInitGratuityV3Command"), readerConnectionType)
    is TransactionFailureReason.GratuityError -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("GratuityError"), readerConnectionType)
    is TransactionFailureReason.InitializationFailed -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("InitializationFailed"), readerConnectionType)
    is TransactionFailureReason.EmptyResponse -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyResponse"), readerConnectionType)
    is TransactionFailureReason.BackendError -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("BackendError", transactionId), readerConnectionType)
    is TransactionFailureReason.CanceledByBackend -> CardPaymentResult.Canceled(transactionId, readerConnectionType)
    is TransactionFailureReason.EmptyContext -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyContext"), readerConnectionType)
    is TransactionFailureReason.EmptyPayload -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyPayload"), readerConnectionType)
    is TransactionFailureReason.UnsupportedConversation -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("UnsupportedConversation"), readerConnectionType)
    is TransactionFailureReason.RequireBankVerification -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("RequireBankVerification"), readerConnectionType)
    is TransactionFailureReason.EmptyConfiguration -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyConfiguration"), readerConnectionType)
    is TransactionFailureReason.EmptyMinimumAmount -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyMinimumAmount"), readerConnectionType)
    is TransactionFailureReason.PaymentMethodNotSupported -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("PaymentMethodNotSupported"), readerConnectionType)
    is TransactionFailureReason.CurrencyNotSupported -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("CurrencyNotSupported"), readerConnectionType)
    is TransactionFailureReason.InvalidSwipeData -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("InvalidSwipeData"), readerConnectionType)
    is TransactionFailureReason.OutdatedSoftware -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("OutdatedSoftware"), readerConnectionType)

    is TransactionFailureReason.GratuityTimeout -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)
    is TransactionFailureReason.GratuityCanceledByReader -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)
    is TransactionFailureReason.PinEntranceCanceled -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)
    is TransactionFailureReason.CanceledByUser -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)
    is TransactionFailureReason.CanceledByReader -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)
    is TransactionFailureReason.SignatureTimeout -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)
    is TransactionFailureReason.SignatureCanceled -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)
    is TransactionFailureReason.InstallmentsTimeout -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)

    is OfflineTransactionFailureReason.OfflineFeatureNotEnabled -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentNotEnabled(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineFeatureNotAvailable -> CardPaymentResult.Failed(OfflineCardFailureReason.NotEligible(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineMaxTimeExceeded -> CardPaymentResult.Failed(OfflineCardFailureReason.MaxTimeExceeded(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineStorageLimitReached -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflineStorageLimitReached(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineAmountLimitReached -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflineAmountLimitReached(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineAmountTooHigh -> CardPaymentResult.Failed(OfflineCardFailureReason.AmountTooHigh(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineAmountTooLow -> CardPaymentResult.Failed(OfflineCardFailureReason.AmountTooLow(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineDeviceNotSupport -> CardPaymentResult.Failed(OfflineCardFailureReason.DeviceNotSupported.AndroidVersionNotSupport(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineReaderNotSupport -> CardPaymentResult.Failed(OfflineCardFailureReason.ReaderNotSupported(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineReaderSoftwareOutOfDate -> CardPaymentResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate(), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineTechnicalError -> CardPaymentResult.Failed(OfflineCardFailureReason.Unknown, readerConnectionType)
    is OfflineTransactionFailureReason.OfflineReaderResponseInvalid -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentDeclined("IRR"), readerConnectionType)

    is OfflineTransactionFailureReason.OfflineCemCheckFailed -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentDeclined("CEM"), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineAidCheckFailed -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentDeclined("AID"), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineTvrCheckFailed -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentDeclined("TVR"), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineTsiCheckFailed -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentDeclined("TSI"), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineAedCheckFailed -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentDeclined("AED"), readerConnectionType)
    is OfflineTransactionFailureReason.OfflineCanceledByReader -> CardPaymentResult.Failed(OfflineCardFailureReason.OfflinePaymentDeclined("CBR"), readerConnectionType)
}
