package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import O6.b0_2

import R6.C_2

import androidx.work.WorkManager

import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.meta.Platform

/**
 * Forwards payments stored while offline. Each call reports Retry, Cancelled or Completed, and
 * RetryForwardWorker turns that into a WorkManager result.
 */
internal interface ForwardPaymentManager {
    fun stopForwardQueue()
    suspend fun doForward(): ForwardWorkerResult
    suspend fun retryForward(forwardWork: ForwardWork): ForwardWorkerResult

    companion object {
        /**
         * This is the only way to build the implementation. The last constructor argument is
         * filled in here from b0_2.b(), so callers never supply it.
         */
        fun create(
            offlinePaymentManager: OfflinePaymentManager,
            offlinePaymentDatabase: OfflinePaymentDatabase,
            offlineLimitationsStorage: OfflineLimitationsStorage,
            networkModule: NetworkModule,
            merchantConfig: MerchantConfig,
            platform: Platform,
            workManager: WorkManager,
            analyticsReporter: StoreAndForwardAnalyticsReporter,
            offlineEventFlow: C_2<OfflineInternalEvent>,
        ): ForwardPaymentManager = ForwardPaymentManagerImpl(
            offlinePaymentManager,
            offlinePaymentDatabase,
            offlineLimitationsStorage,
            networkModule,
            merchantConfig,
            platform,
            workManager,
            analyticsReporter,
            offlineEventFlow,
            b0_2.b()
        )
    }
}
