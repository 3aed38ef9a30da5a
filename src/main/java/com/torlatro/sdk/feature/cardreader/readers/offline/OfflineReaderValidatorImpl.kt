/*
 * Runs the offline-readiness checks in a fixed order and returns the first failure it meets. It
 * needs a logged-in user, a stored reader of model DatecsV3, and that reader's version-22
 * configuration marked as supporting store and forward. If an offline payment is already queued,
 * only the age of the oldest one is judged. Otherwise the cached configuration must be younger
 * than the organization's TTL, and an offline payment configuration must be present.
 */
package com.torlatro.sdk.feature.cardreader.readers.offline

import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.meta.Platform
import java.util.concurrent.TimeUnit

internal class OfflineReaderValidatorImpl(
    private val offlinePaymentManager: OfflinePaymentManager,
    private val readerStorage: Storage,
    private val offlineConfigurationStorage: OfflineConfigurationStorage,
    private val merchantConfig: MerchantConfig,
    private val paymentConfigurationManager: PaymentConfigurationManager,
    private val platform: Platform
) : OfflineReaderValidator {
    override fun isReaderSupported(): OfflineReaderValidator.ApiResult {
        val userConfig = merchantConfig.userConfig.getOrNull()
        val userInfo = userConfig?.userInfo

        if (userConfig == null || userInfo == null) {
            return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.NotLoggedIn())
        }

        // Only the first stored reader is checked; an empty query result means no reader is
        // paired.
        val (readerDeviceId, readerInfo) = readerStorage.readers.query().firstOrNull()
            ?: return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderNotPaired())

        if (readerInfo.model != ReaderModel.DatecsV3) {
            return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderNotSupported())
        }

        // 22 is the configuration version of the V3 reader that supports store and forward
        val storedV3ReaderConfig =
            readerStorage.configuration.get(readerDeviceId, userInfo.userUUID, userConfig.userInfoHash, 22)

        // A missing configuration is null, which is not Supported, so it also fails here; this is
        // why requireNotNull below cannot throw.
        if (storedV3ReaderConfig?.storeAndForwardSupport != StoreAndForwardSupported.Supported) {
            return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())
        }

        val oldestOfflinePayment = offlinePaymentManager.oldestOfflinePayment
        // When a payment is pending, the TTL and offline-config checks are skipped entirely.
        if (oldestOfflinePayment != null) {
            if (offlinePaymentManager.isExceedMaxOfflineTime(oldestOfflinePayment)) {
                return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.MaxTimeExceeded())
            }
        } else {
            // A missing TTL for the organization is reported the same way as stale reader
            // software.
            val cacheTTL = offlineConfigurationStorage.getOfflineCacheTTL(userInfo.organizationUUID)
                ?: return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())

            val configurationTime = platform.clock.currentWallTime
            // The TTL is in seconds and is converted to milliseconds before comparing, e.g. a TTL
            // of 3600 allows 3,600,000 ms, so a configuration stored 3,700,000 ms ago fails.
            if (configurationTime - requireNotNull(storedV3ReaderConfig).timestamp > TimeUnit.SECONDS.toMillis(
                    cacheTTL
                )
            ) {
                return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())
            }
            if (!paymentConfigurationManager.isOfflineConfigFound) {
                return OfflineReaderValidator.ApiResult.Failed(OfflineCardFailureReason.ReaderSoftwareOutOfDate())
            }
        }
        return OfflineReaderValidator.ApiResult.Ok
    }
}
