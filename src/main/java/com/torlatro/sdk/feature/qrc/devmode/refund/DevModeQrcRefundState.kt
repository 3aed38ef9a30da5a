/*
 * Lists the dev-mode refund states, where only Completed, with a QrcRefund, and Failed, with a
 * RefundFailureReason, carry data for the container's results.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund

sealed class DevModeQrcRefundState {
    object Initial : DevModeQrcRefundState()

    object Selection : DevModeQrcRefundState()

    object Loading : DevModeQrcRefundState()

    class Completed(val refund: QrcRefund) : DevModeQrcRefundState()

    class Failed(val reason: RefundFailureReason) : DevModeQrcRefundState()

    object Invalid : DevModeQrcRefundState()
}
