/*
 * Maps the end states of the shared refund view model to Venmo results. Success carries its refund
 * info, and a failure's reason becomes a Venmo refund failure reason.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.refund

import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundContainer
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel
import com.torlatro.sdk.feature.qrc.venmo.refund.toVenmoQrcRefundFailureReason
import com.torlatro.sdk.ui.TorlatroResult

/**
 * From this container, a merchant refunds a Venmo QR code payment.
 */
class VenmoQrcRefundContainer : QrcRefundContainer() {
    override fun successResult(state: QrcRefundViewModel.State.Success): TorlatroResult = VenmoQrcRefundResult.Completed(state.info)

    override fun failedResult(state: QrcRefundViewModel.State.Failed): TorlatroResult =
        VenmoQrcRefundResult.Failed(state.reason.toVenmoQrcRefundFailureReason())
}
