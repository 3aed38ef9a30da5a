/*
 * Turns the shared dev-mode refund states into PayPal refund results, so callers get the same
 * result types.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.refund

import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundContainer
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState
import com.torlatro.sdk.feature.qrc.paypal.refund.toPayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import com.torlatro.sdk.ui.TorlatroResult

/**
 * The dev-mode PayPal QR code refund: a list of fake outcomes instead of a real refund.
 */
class DevModePayPalQrcRefundContainer : DevModeQrcRefundContainer() {
    /**
     * The fake refund is passed on unchanged.
     */
    override fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult = PayPalQrcRefundResult.Completed(state.refund)

    /**
     * The dev-mode failure reason is mapped to a PayPal refund failure reason.
     */
    override fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult =
        PayPalQrcRefundResult.Failed(state.reason.toPayPalQrcRefundFailureReason())
}
