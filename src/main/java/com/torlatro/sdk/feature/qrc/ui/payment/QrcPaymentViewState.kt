/*
 * Lists the payment screen states that QrcPaymentViewModel publishes. Each state carries a fixed
 * label that toString returns, and the view model logs these labels. States reached while a
 * transaction is live hold the QrcTransaction, so that a back press can cancel it.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.transaction.QrcTransaction
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfo

/**
 * Holds the label that toString returns for each state.
 */
internal sealed class QrcPaymentViewState(private val toString :String) {
      override fun toString(): String {
          return  toString
      }

    object Initial : QrcPaymentViewState("Initial")
    object Starting : QrcPaymentViewState("Starting")
    class InProgress(
        val payload: String,
        val info: QrcTransactionInfo,
        val transaction: QrcTransaction,
    ) : QrcPaymentViewState("InProgress")

    class Scanned(
        val info: QrcTransactionInfo,
        val transaction: QrcTransaction,
    ) : QrcPaymentViewState("Scanned")

    object Invalid : QrcPaymentViewState("Invalid")

    class Authorizing(
        val info: QrcTransactionInfo,
        val transaction: QrcTransaction
    ) : QrcPaymentViewState("Authorizing")

    /**
     * When finish is false, the failure is shown. When it is true, the screen should close;
     * dismiss and back set it to true.
     */
    class Failed(
        val finish : Boolean,
        val info: QrcTransactionInfo,
        val reason: QrcTransactionFailureReason
    ) : QrcPaymentViewState("Failed($finish)")

    class Completed(val info: QrcTransactionInfo, val payment: QrcPayment) :
        QrcPaymentViewState("Completed")

    object Finish : QrcPaymentViewState("Finish")
}
