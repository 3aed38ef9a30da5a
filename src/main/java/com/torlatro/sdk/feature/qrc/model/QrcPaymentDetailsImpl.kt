/*
 * Parcelable holder for a payment's required transaction id and optional coordinates.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcPaymentDetailsImpl(
    override val transactionId: String,
    override val coordinates: QrcCoordinates?
) : QrcPayment.Details
