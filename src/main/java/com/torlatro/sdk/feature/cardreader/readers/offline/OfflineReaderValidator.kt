/*
 * Declares the check that decides whether the paired reader can take offline card payments. The
 * single method answers with Ok or with Failed carrying an OfflineCardFailureReason. The companion
 * factory builds the implementation from its six collaborators, so callers depend only on this
 * interface.
 */
package com.torlatro.sdk.feature.cardreader.readers.offline

import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.meta.Platform

internal interface OfflineReaderValidator {
    fun isReaderSupported(): ApiResult

    sealed class ApiResult {
        object Ok : ApiResult()
        class Failed(val reason: OfflineCardFailureReason) : ApiResult()
    }

    companion object {
        internal fun create(
            offlinePaymentManager: OfflinePaymentManager,
            readerStorage: Storage,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            merchantConfig: MerchantConfig,
            paymentConfigurationManager: PaymentConfigurationManager,
            platform: Platform
        ): OfflineReaderValidator = OfflineReaderValidatorImpl(
            offlinePaymentManager,
            readerStorage,
            offlineConfigurationStorage,
            merchantConfig,
            paymentConfigurationManager,
            platform
        )
    }
}
