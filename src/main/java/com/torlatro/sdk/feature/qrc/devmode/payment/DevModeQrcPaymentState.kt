/*
 * States of the dev-mode payment flow. Each carries a label, and Failed's label embeds its flag,
 * for example "Failed(true)".
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

internal sealed class DevModeQrcPaymentState(private val toString: String) {
    object Initial : DevModeQrcPaymentState("Initial")
    object Selection : DevModeQrcPaymentState("Selection")
    object Loading : DevModeQrcPaymentState("Loading")
    /**
     * finish false makes the host show the failed screen; true, posted on dismiss or back, skips
     * that navigation.
     */
    class Failed(val finish: Boolean, val reason: QrcTransactionFailureReason) : DevModeQrcPaymentState("Failed($finish)")
    class Completed(val payment: QrcPayment) : DevModeQrcPaymentState("Completed")
    object Invalid : DevModeQrcPaymentState("Invalid")
}
