/*
 * Outcomes of fetching an in-store session: Completed wraps the resulting QrcPayment, and four
 * singletons cover not-found, permission, seller-data and backend failures.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.model.QrcPayment

internal sealed class QrcGetInStoreSessionResult {
    internal class Completed(val payment: QrcPayment) : QrcGetInStoreSessionResult()
    internal object NotFound : QrcGetInStoreSessionResult()
    internal object FeatureNotEnabledOrMissingPermission : QrcGetInStoreSessionResult()
    internal object SellerDataError : QrcGetInStoreSessionResult()
    internal object BackendError : QrcGetInStoreSessionResult()
}
