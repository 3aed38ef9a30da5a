/*
 * Lists the screen states of the dev-mode card payment flow; only Approved, Completed and Failed
 * carry data, namely the gratuity, the result payload and the failure reason.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason

sealed class DevModeCardPaymentState {
    object Initial : DevModeCardPaymentState()
    object Selection : DevModeCardPaymentState()
    object Loading : DevModeCardPaymentState()
    class Approved(val gratuityAmount: Long?) : DevModeCardPaymentState()
    class Completed(val payload: Transaction.ResultPayload) : DevModeCardPaymentState()
    class Failed(val reason: TransactionFailureReason) : DevModeCardPaymentState()
    object Invalid : DevModeCardPaymentState()
}
