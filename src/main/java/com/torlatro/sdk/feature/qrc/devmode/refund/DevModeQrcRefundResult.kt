package com.torlatro.sdk.feature.qrc.devmode.refund

import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import java.util.UUID

/**
 * The fake refunds of the dev mode.
 */
internal class DevModeQrcRefundResult {
    /**
     * A refund of all of [amount] with the payment method [type], under [reference].
     */
    fun mockSuccessQrcRefund(type: String, reference: String, amount: Long): QrcRefund =
        QrcRefund(type, amount, amount, reference, "${System.currentTimeMillis() % 1_000_000_000}", UUID.randomUUID().toString())
}
