/*
 * Parcelable holder for a payment's commission: optional total, VAT amount and rate, plus a
 * required model id and an optional model.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcPaymentCommissionImpl(
    override val totalAmount: Long?,
    override val vatAmount: Long?,
    override val vatRate: Double?,
    override val modelId: String,
    override val model: QrcPayment.Commission.Model?
) : QrcPayment.Commission
