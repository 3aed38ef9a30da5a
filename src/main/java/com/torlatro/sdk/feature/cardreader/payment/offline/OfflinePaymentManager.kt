/*
 * Declares the store-and-forward offline payment contract. It covers eligibility and availability
 * checks, device attestation, persisting approved and declined offline payments, retention cleanup
 * and forwarding scheduled through WorkManager, custom amount limits, and cache-invalidation
 * decisions. OfflineAvailabilityValidator reads isBetaFlagEnabled, checkAttestation,
 * offlineLimitationsStorage and customLimits from here, so these members decide its results. The
 * companion builds the implementation, and top-level declarations add a logger, a default
 * retention period and the beta flag key.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import kotlinx.coroutines.flow.SharedFlow
import androidx.work.WorkManager
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineConfig
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineCustomLimitsStorage
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardWork
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StorePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPaymentItem
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.meta.Platform
import java.security.NoSuchAlgorithmException
import java.util.UUID
import org.json.JSONException
import com.torlatro.sdk.commons.util.Log
import java.util.concurrent.TimeUnit

internal interface OfflinePaymentManager {

    /**
     * When false, both validator checks return NotEligible without reading the config.
     */
    val isBetaFlagEnabled: Boolean
    val offlineEventFlow: SharedFlow<OfflinePaymentEvent>
    /**
     * Its totalCount and totalAmount describe what is already stored. The validator adds one
     * payment and the requested amount to them before comparing against limits.
     */
    val offlineLimitationsStorage: OfflineLimitationsStorage
    val forwardPaymentManager: ForwardPaymentManager
    fun enqueueForwardWork(forwardWork: ForwardWork)
    fun isExceedMaxOfflineTime(item: StoredPaymentItem?): Boolean
    fun enqueueRetentionWork()
    fun deleteAllExpired()
    fun deleteAll()
    fun checkAccountEligible(offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult
    /**
     * Takes a nullable amount, whereas OfflineAvailabilityValidator.checkAvailability requires a
     * non-null Long.
     */
    fun checkAvailability(amount: Long?, offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult
    /**
     * The validator passes a Failed result's reason through unchanged as its own failure reason.
     */
    fun checkAttestation(): OfflineAttestation.Result

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun storeOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        txConfig: TransactionConfig,
        platform: Platform,
        readerEvent: List<ByteArray>,
        data: OfflineReceiptData,
        location: LocationData?,
    ): TransactionApprovedPayload

    /**
     * Unlike storeOfflinePayment, this returns only a UUID and declares no checked exceptions.
     */
    fun storeDeclinedOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        readerEvent: List<ByteArray>,
        descriptors: List<ByteArray>,
        declinedReason: MerchantDeclineReason,
        platform: Platform,
        location: LocationData?,
    ): UUID

    /**
     * These take ready-built stored records instead of building them from transaction data.
     */
    fun storedDebugDeclinedPayment(payment: StoredDeclinedPayment)
    fun storedDebugPayment(payment: StoredPayment)

    /**
     * DEFAULT_RETENTION_SECONDS, at the end of this file, is five days, which TimeUnit converts to
     * 432,000 seconds.
     */
    val retentionSeconds: Long
    val oldestOfflinePayment: StoredPaymentItem?
    val totalStoredAmount: Long
    val totalDeclinedPayments : Int
    val isDeviceSupported: Boolean
    fun isNetworkPrerequisite(processingMode: ProcessingMode, isOfflineConfigFound: Boolean): Boolean
    fun isEntryModeSupported(paymentConfiguration: PaymentConfiguration, readerModel: ReaderModel, entryMode: String): Boolean

    fun shouldInvalidateReaderConfigurationCache(
        configuration: ReaderConfiguration?,
        info: CardReaderInfo,
    ): Boolean

    fun shouldInvalidatePaymentConfigurationCache(cacheTimestamp: Long): Boolean
    /**
     * When non-null, the validator uses these limits instead of those derived from OfflineConfig
     * for both the total and the per-transaction amount checks.
     */
    val customLimits: OfflinePaymentLimits?
    fun setCustomLimits(offlinePaymentLimits: OfflinePaymentLimits)
    fun resetCustomLimits()

    val offlinePayments: List<OfflinePaymentInfo>

    companion object {

        // The tag groups forward workers, while each unique name identifies one unique work item.
        // A second enqueue under an existing name is resolved by the given existing-work policy.
        // Periodic and one-time retention use separate names, so scheduling one does not replace
        // the other.
        internal const val WORK_TAG_SAF_FORWARD = "work_manager_tag_saf_forward_worker"
        internal const val WORK_UNIQUE_NAME_SAF_RETENTION_PERIODIC = "work_manager_unique_name_saf_retention_period"
        internal const val WORK_UNIQUE_NAME_SAF_RETENTION_ONCE = "work_manager_unique_name_saf_retention_once"
        internal const val WORK_UNIQUE_NAME_SAF_FORWARD = "work_manager_unique_name_saf_forward"

        // A fresh StorePaymentManager is created on every call rather than passed in. The other
        // arguments are passed by position, so their order must match the
        // OfflinePaymentManagerImpl constructor.
        internal fun create(
            workManager: WorkManager,
            merchantConfig: MerchantConfig,
            eventsLoop: EventsLoop,
            offlinePaymentDatabase: OfflinePaymentDatabase,
            offlineLimitationsStorage: OfflineLimitationsStorage,
            offlinePaymentCustomLimitsStorage: OfflineCustomLimitsStorage,
            offlineAttestation: OfflineAttestation,
            networkModule: NetworkModule,
            platform: Platform,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            reporter: StoreAndForwardAnalyticsReporter,
        ): OfflinePaymentManager =
            OfflinePaymentManagerImpl(
                workManager,
                merchantConfig,
                eventsLoop,
                StorePaymentManager.create(),
                offlinePaymentDatabase,
                offlineLimitationsStorage,
                offlinePaymentCustomLimitsStorage,
                offlineAttestation,
                networkModule,
                platform,
                offlineConfigurationStorage,
                reporter
            )
    }
}

/**
 * The lazy delegate is shared, so the first access creates the logger named OfflinePayments and
 * every later access returns that same instance.
 */
internal val Log.Companion.offlinePayments: Log by lazy { Log["OfflinePayments"] }

/**
 * Default retention period for a stored transaction.
 */
public val DEFAULT_RETENTION_SECONDS: Long = TimeUnit.DAYS.toSeconds(5)

/**
 * The beta flag to enable the use of Store-and-Forward payments.
 */
public const val BETA_FLAG_SAF: String = "android-sdk-store-and-forward"
