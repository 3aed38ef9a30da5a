/*
 * Outcomes of forwarding an approved offline payment: Processed carries its payload, Failed
 * carries a reason, and the two upload states carry no data.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

sealed class ForwardApprovedPaymentResult {

    class Processed(val payload: DeferredResponsePayload) : ForwardApprovedPaymentResult()

    object Uploaded : ForwardApprovedPaymentResult()

    object UploadedWithoutObserver : ForwardApprovedPaymentResult()

    class Failed(val reason: ForwardFailureReason) : ForwardApprovedPaymentResult()
}
