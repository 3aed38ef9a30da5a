package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.failure.CardFailureReason
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize

/**
 * Every outcome carries the reader connection type. Parcelable lets a result travel in an Intent
 * or Bundle.
 */
sealed class CardPaymentResult(): Parcelable {

    abstract val readerConnectionType: String

    @Parcelize
    class Canceled(
        val transactionId: String? = null,
        override val readerConnectionType: String
    ): CardPaymentResult(), TorlatroResult.Cancelled {
        /**
         * Prints only the transaction id, giving "Canceled[null]" when none is set.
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
