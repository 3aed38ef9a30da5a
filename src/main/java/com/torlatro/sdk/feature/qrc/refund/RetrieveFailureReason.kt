package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so a failure reason can be put in a Bundle or Intent. Every case is a stateless
 * object, so callers can compare with "is" or "==".
 */
sealed class RetrieveFailureReason : Parcelable {
    /**
     * The specified payment was not found
     */
    @Parcelize
    object NotFound : RetrieveFailureReason()

    /**
     * The merchant is not logged in to the APP
     */
    @Parcelize
    object NotAuthenticated : RetrieveFailureReason()

    /**
     * The merchant is not authorized to perform this operation
     */
    @Parcelize
    object NotAuthorized : RetrieveFailureReason()

    /**
     * An error occurred due to technical reasons
     */
    @Parcelize
    object TechnicalError : RetrieveFailureReason()

    /**
     * An error occurred due to network connectivity
     */
    @Parcelize
    object NetworkError : RetrieveFailureReason()
}
