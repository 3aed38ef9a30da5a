/*
 * Builds canned refund results: one success payload and three failure reasons, each failure with
 * translations made from the given context.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import java.util.UUID

/**
 * Fixed refund results for dev mode, where no backend is asked.
 */
class DevModeRefundResult {

    /**
     * Each call gives a new random transaction id, with a fixed card type and masked number.
     */
    fun mockSuccessRefundPayload(originalAmount: Long, refundedAmount: Long): RefundPayload =
        RefundPayload(originalAmount, refundedAmount, UUID.randomUUID().toString(), "VISA", "************0119")

    /**
     * Each call builds new DevModeTranslations from the context.
     */
    fun mockRefundFailureReasonPaymentNotFound(context: Context): RefundFailureReason =
        RefundFailureReason.NotFound(DevModeTranslations(context))

    fun mockRefundFailureReasonNotRefundable(context: Context): RefundFailureReason =
        RefundFailureReason.NotRefundable(DevModeTranslations(context))

    fun mockRefundFailureReasonTechnicalError(context: Context): RefundFailureReason =
        RefundFailureReason.TechnicalError(DevModeTranslations(context))
}
