/*
 * Turns the shared refund view model's end states into PayPal results: a success carries its
 * refund info, and a failure's reason becomes a PayPal refund failure reason. The base container
 * decides when each is asked for.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import com.torlatro.sdk.feature.qrc.paypal.refund.toPayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundContainer
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel
import com.torlatro.sdk.ui.TorlatroResult

/**
 * From this container, a merchant refunds a PayPal QR code payment.
 */
class PayPalQrcRefundContainer : QrcRefundContainer() {
    override fun successResult(state: QrcRefundViewModel.State.Success): TorlatroResult = PayPalQrcRefundResult.Completed(state.info)

    /**
     * The shared reason is converted by toPayPalQrcRefundFailureReason, so the app only ever sees
     * PayPal reasons.
     */
    override fun failedResult(state: QrcRefundViewModel.State.Failed): TorlatroResult =
        PayPalQrcRefundResult.Failed(state.reason.toPayPalQrcRefundFailureReason())
}
