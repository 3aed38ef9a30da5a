/*
 * Models the states of the dev-mode refund screen. The four objects carry no data, while Failed
 * and Completed carry the reason or payload that the host fragment forwards as a refund result.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload

sealed class DevModeCardRefundState {
    object Initial : DevModeCardRefundState()
    object Invalid : DevModeCardRefundState()
    object Selection : DevModeCardRefundState()
    object Loading : DevModeCardRefundState()

    class Failed(val reason: RefundFailureReason) : DevModeCardRefundState()
    class Completed(val payload: RefundPayload) : DevModeCardRefundState()
}
