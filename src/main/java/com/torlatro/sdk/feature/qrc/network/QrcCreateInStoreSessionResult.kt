/*
 * Outcomes of creating an in-store session. Only SessionCreated carries data, the new QrcSession,
 * while seven singleton objects name distinct failure cases. Because the class is sealed, a when
 * over a result must handle all eight cases or use else.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.transaction.QrcSession

internal sealed class QrcCreateInStoreSessionResult {
    internal class SessionCreated(val session: QrcSession) : QrcCreateInStoreSessionResult()
    internal object FeatureNotEnabledOrMissingPermission : QrcCreateInStoreSessionResult()
    internal object MerchantNotFound : QrcCreateInStoreSessionResult()
    internal object ActivationNotCompleted : QrcCreateInStoreSessionResult()
    internal object InvalidInputFormat : QrcCreateInStoreSessionResult()
    internal object NoProductName : QrcCreateInStoreSessionResult()
    internal object SellerDataError : QrcCreateInStoreSessionResult()
    internal object BackendError : QrcCreateInStoreSessionResult()
}
