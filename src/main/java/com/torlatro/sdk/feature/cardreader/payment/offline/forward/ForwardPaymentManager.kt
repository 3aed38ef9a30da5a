/*
 * Declares the contract for forwarding stored offline payments and a factory that builds its
 * implementation from the offline payment manager, database, limitation storage, network module,
 * merchant config, platform, WorkManager, analytics reporter and a shared event flow. A forward
 * pass and a single retry each return a ForwardWorkerResult. RetryForwardWorker turns the result
 * of a retry into a WorkManager result.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import kotlinx.coroutines.Dispatchers
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import kotlinx.coroutines.flow.MutableSharedFlow

import androidx.work.WorkManager

import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.meta.Platform

internal interface ForwardPaymentManager {
    fun stopForwardQueue()
    suspend fun doForward(): ForwardWorkerResult
    /**
     * RetryForwardWorker builds this argument from the transaction id and type stored in its input
     * data. A Retry result makes WorkManager reschedule the job, while Completed or Cancelled end
     * it as success.
     */
    suspend fun retryForward(forwardWork: ForwardWork): ForwardWorkerResult

    companion object {
        /**
         * This is the only way to build the implementation. The last constructor argument is
         * filled in here from Dispatchers.IO, so callers never supply it.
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
            offlineEventFlow: MutableSharedFlow<OfflinePaymentEvent>,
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
            Dispatchers.IO
        )
    }
}
