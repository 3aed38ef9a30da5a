/*
 * Refund outcome: Completed holds a QrcPayment and Failed carries a RefundFailureReason. These are
 * the only two subclasses, so matching can be exhaustive.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason

internal sealed class QrcRefundPaymentResult {
    internal class Completed(val payment: QrcPayment) : QrcRefundPaymentResult()
    internal class Failed(
        val reason: RefundFailureReason,
    ) : QrcRefundPaymentResult()
}
