package com.torlatro.sdk.feature.qrc.venmo.refund

import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason

/**
 * Extends [RetrieveFailureReason] with an [toVenmoQrcRetrieveFailureReason] extension function,
 * to allow creating [VenmoQrcRetrieveFailureReason] instances from [RetrieveFailureReason] ones.
 *
 * @internal
 */
internal fun RetrieveFailureReason.toVenmoQrcRetrieveFailureReason(): VenmoQrcRetrieveFailureReason = when (this) {
    is RetrieveFailureReason.NetworkError -> VenmoQrcRetrieveFailureReason.NetworkError()
    is RetrieveFailureReason.NotAuthenticated -> VenmoQrcRetrieveFailureReason.NotAuthenticated()
    is RetrieveFailureReason.NotAuthorized -> VenmoQrcRetrieveFailureReason.NotAuthorized()
    is RetrieveFailureReason.NotFound -> VenmoQrcRetrieveFailureReason.NotFound()
    is RetrieveFailureReason.TechnicalError -> VenmoQrcRetrieveFailureReason.TechnicalError()
}
