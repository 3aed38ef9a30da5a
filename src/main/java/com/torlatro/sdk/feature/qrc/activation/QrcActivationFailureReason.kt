/*
 * Lists the fixed set of reasons a Qrc activation can fail, each as a single object.
 */
package com.torlatro.sdk.feature.qrc.activation

sealed class QrcActivationFailureReason(private val description: String) {
    object FeatureNotEnabled : QrcActivationFailureReason("FeatureNotEnabled")
    object LocationFetchFailed : QrcActivationFailureReason("LocationFetchFailed")
    object TechnicalError : QrcActivationFailureReason("TechnicalError")
    object NetworkError : QrcActivationFailureReason("NetworkError")
    object NotAuthenticated : QrcActivationFailureReason("NotAuthenticated")
    object BackendError : QrcActivationFailureReason("BackendError")

    /**
     * Returns the constructor text, which matches the object name, so logs show e.g. NetworkError
     * rather than the default object text.
     */
    override fun toString(): String = description
}
