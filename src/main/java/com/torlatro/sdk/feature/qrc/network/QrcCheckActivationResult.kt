/*
 * Six data-free outcomes of an activation check, from Activated and Retry to several error kinds.
 * The class is sealed, so a when can cover every case.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcCheckActivationResult {
    internal object Activated : QrcCheckActivationResult()
    internal object FeatureNotEnabled : QrcCheckActivationResult()
    internal object Retry : QrcCheckActivationResult()
    internal object NotFound : QrcCheckActivationResult()
    internal object SellerDataError : QrcCheckActivationResult()
    internal object BackendError : QrcCheckActivationResult()
}
