/*
 * Payment retrieval outcome: Completed holds a QrcPayment and Failed a RetrieveFailureReason, the
 * only two cases of this sealed class.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason

internal sealed class QrcRetrievePaymentResult {
    internal class Completed(val payment: QrcPayment) : QrcRetrievePaymentResult()

    internal class Failed(
        val reason: RetrieveFailureReason,
    ) : QrcRetrievePaymentResult()
}
