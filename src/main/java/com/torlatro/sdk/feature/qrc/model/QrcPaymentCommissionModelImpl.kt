/*
 * Parcelable holder for a commission model's optional fixed part and optional percentage.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcPaymentCommissionModelImpl(
    override val fixed: Long?,
    override val percentage: Double?
) : QrcPayment.Commission.Model
