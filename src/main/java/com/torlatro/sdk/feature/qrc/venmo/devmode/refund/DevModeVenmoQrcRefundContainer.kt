/*
 * Turns the shared dev-mode refund states into Venmo refund results, so the app gets the same
 * result types as it does from a real Venmo refund.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.refund

import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundContainer
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState
import com.torlatro.sdk.feature.qrc.venmo.refund.toVenmoQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.venmo.ui.refund.VenmoQrcRefundResult
import com.torlatro.sdk.ui.TorlatroResult

/**
 * The dev-mode Venmo QR code refund: a list of fake outcomes instead of a real refund.
 */
class DevModeVenmoQrcRefundContainer : DevModeQrcRefundContainer() {
    override fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult = VenmoQrcRefundResult.Completed(state.refund)

    /**
     * The dev-mode failure reason is turned into a Venmo reason by toVenmoQrcRefundFailureReason.
     */
    override fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult =
        VenmoQrcRefundResult.Failed(state.reason.toVenmoQrcRefundFailureReason())
}
