/*
 * Outcomes of cancelling an in-store session. All four are singletons, so callers match them by
 * identity or exhaustively.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcCancelInStoreSessionResult {
    internal object SessionCancelled : QrcCancelInStoreSessionResult()
    internal object NotFound : QrcCancelInStoreSessionResult()
    internal object FeatureNotEnabledOrMissingPermission : QrcCancelInStoreSessionResult()
    internal object UnknownCode : QrcCancelInStoreSessionResult()
}
