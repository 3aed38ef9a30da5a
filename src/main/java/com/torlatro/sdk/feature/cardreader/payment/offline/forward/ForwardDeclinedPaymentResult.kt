package com.torlatro.sdk.feature.cardreader.payment.offline.forward

/**
 * Unlike the approved-payment result, neither outcome carries a payload or a reason.
 */
sealed class ForwardDeclinedPaymentResult {
    /**
     * Declined payment forwarded.
     */
    object Uploaded : ForwardDeclinedPaymentResult()

    /**
     * Forwarding the declined payment failed.
     */
    object Failed : ForwardDeclinedPaymentResult()
}
