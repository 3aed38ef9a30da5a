/*
 * Runs store-and-forward card payments. It records approved and declined offline transactions,
 * schedules WorkManager jobs that forward them and purge expired ones, and answers questions about
 * eligibility and cache expiry. A user-config observer registered in init drives its state: login
 * sets orgId and the beta flag and starts the jobs once, and logout stops them. Per-merchant
 * lookups such as custom limits, max offline time, retention and cache TTL are keyed on orgId.
 * With no orgId they return null, a default or true, or do nothing. Each store goes through
 * StorePaymentManager, then enqueues forward work, emits on the shared event flow and reports
 * analytics.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.annotation.SuppressLint
import androidx.annotation.VisibleForTesting
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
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
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardCancelledBySDK
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedExpiredTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardObservedForwardResult
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardSetLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardStoredTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent.MerchantApproved
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.api.toOfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardWork
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestCheckRetentionOneTime
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestCheckRetentionPeriodic
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestForwardOfflinePayments
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestRetryForward
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.payment.offline.store.ApprovedOfflineTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflineTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.store.OfflinePaymentStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StorePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPaymentItem
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.meta.Platform
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONException

/**
 * Property initializers and the init block run in declaration order. ForwardPaymentManager and the
 * availability validator therefore receive this instance before the user-config observer is
 * registered.
 */
internal class OfflinePaymentManagerImpl(
    private val workManager: WorkManager,
    private val merchantConfig: MerchantConfig,
    private val loop: EventsLoop,
    private val storePaymentManager: StorePaymentManager,
    private val offlinePaymentDatabase: OfflinePaymentDatabase,
    override val offlineLimitationsStorage: OfflineLimitationsStorage,
    private val offlineCustomLimitsStorage: OfflineCustomLimitsStorage,
    private val offlineAttestation: OfflineAttestation,
    private val networkModule: NetworkModule,
    private val platform: Platform,
    private val offlineConfigurationStorage: OfflineConfigurationStorage,
    private val reporter: StoreAndForwardAnalyticsReporter
) : OfflinePaymentManager {

    private val logger = Log.offlinePayments

    /**
     * New collectors get up to the 100 most recent events replayed. The same instance is passed to
     * ForwardPaymentManager, so both sides emit into one stream.
     */
    private val _offlineEventFlow = MutableSharedFlow<OfflinePaymentEvent>(replay = 100)

    /**
     * Written only by onLoggedIn; onLoggedOut leaves it unchanged.
     */
    private var betaFlagEnabled = false
    override val isBetaFlagEnabled: Boolean
        get() = betaFlagEnabled

    /**
     * Short-circuits, so attestation is queried only when the beta flag is on. Both conditions
     * must hold.
     */
    override val isDeviceSupported: Boolean
        get() = isBetaFlagEnabled && offlineAttestation.isDeviceSupported() == OfflineAttestation.Result.Ok

    /**
     * Set on every login. onLoggedOut clears it only when jobs had been started.
     */
    @VisibleForTesting
    var orgId: String? = null

    /**
     * Resolved from the database on every access rather than cached here.
     */
    private val offlinePaymentStorage: OfflinePaymentStorage
        get() = offlinePaymentDatabase.offlinePaymentStorage

    /**
     * Built during construction with a reference to this manager and the private mutable flow, so
     * it can call back into this class and emit events.
     */
    override val forwardPaymentManager = ForwardPaymentManager.create(
        offlinePaymentManager = this@OfflinePaymentManagerImpl,
        offlinePaymentDatabase = offlinePaymentDatabase,
        offlineLimitationsStorage = offlineLimitationsStorage,
        networkModule = networkModule,
        merchantConfig = merchantConfig,
        platform = platform,
        workManager = workManager,
        analyticsReporter = reporter,
        offlineEventFlow = _offlineEventFlow
    )

    private val offlineAvailabilityValidator =
        OfflineAvailabilityValidator.create(this@OfflinePaymentManagerImpl)

    /**
     * A null config and a config without userInfo are both handled as a logout.
     */
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            val userInfo = state?.userInfo
            if (userInfo == null) {
                onLoggedOut()
            } else {
                onLoggedIn(userInfo)
            }
        }
    }

    /**
     * Passing loop means observer callbacks are dispatched through that events loop rather than
     * the caller's thread.
     */
    init {
        merchantConfig.userConfigState.addObserver(userConfigObserver, loop)
    }

    /**
     * Keeps jobs from being enqueued again when the observer fires repeatedly while logged in. It
     * is cleared only in onLoggedOut.
     */
    @VisibleForTesting
    var isJobStarted = false

    /**
     * Example: betaFeatures containing "android-sdk-store-and-forward" on a device that is not a
     * terminal enables the flag. If jobs have not yet started, both job kinds are enqueued.
     * Without that feature string the flag is false and no jobs start, though orgId is still set.
     */
    private fun onLoggedIn(userInfo: UserInfo) {
        orgId = userInfo.organizationUUID
        // The flag requires the beta feature and a device that is not a Torlatro terminal.
        betaFlagEnabled =
            userInfo.betaFeatures.contains("android-sdk-store-and-forward") && !Build.isTorlatroTerminal()
        if (!isJobStarted && betaFlagEnabled) {
            startJobs()
            isJobStarted = true
        }
    }

    /**
     * Does nothing when jobs never started, for instance when the beta flag was off at login.
     */
    private fun onLoggedOut() {
        if (isJobStarted) {
            stopJobs()
            orgId = null
            isJobStarted = false
        }
    }

    /**
     * REPLACE swaps any pending one-time retention check for a fresh one. KEEP leaves an existing
     * periodic schedule alone, so repeated calls do not restart its period.
     */
    override fun enqueueRetentionWork() {
        logger.d("[SAF] enqueueRetentionWork()")
        workManager.enqueueUniqueWork(
            "work_manager_unique_name_saf_retention_once",
            ExistingWorkPolicy.REPLACE,
            workRequestCheckRetentionOneTime()
        )

        workManager.enqueueUniquePeriodicWork(
            "work_manager_unique_name_saf_retention_period",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequestCheckRetentionPeriodic()
        )
    }

    /**
     * Retention work is scheduled before the forward batch. The batch is skipped if merchantConfig
     * reports no login.
     */
    private fun startJobs() {
        logger.d("[SAF] startJobs()")
        enqueueRetentionWork()
        enqueueBatchForwardWork()
    }

    /**
     * Cancels only work carrying the forward-worker tag. It then stops the in-process forward
     * queue; retention work is not cancelled here.
     */
    fun stopJobs() {
        logger.d("[SAF] stopJobs()")
        workManager.cancelAllWorkByTag("work_manager_tag_saf_forward_worker")
        forwardPaymentManager.stopForwardQueue()
    }

    /**
     * Limitation counters are reset after both tables are emptied, so the stored totals match the
     * now-empty storage.
     */
    override fun deleteAll() {
        offlinePaymentDatabase.offlinePaymentStorage.deleteAll()
        offlinePaymentDatabase.declinedOfflinePaymentStorage.deleteAll()
        offlineLimitationsStorage.reset()
    }

    /**
     * Expired rows are reported before they are deleted, because the report reads them from
     * storage. After deletion, the limitation counters are resynced from the approved table's
     * remaining count and amount. The declined table is purged last and does not feed that sync.
     */
    override fun deleteAllExpired() {
        val clock = platform.clock
        val currentTime = clock.currentWallTime

        trackExpiredOfflineTransactions(currentTime)
        val offlinePaymentStorage = offlinePaymentDatabase.offlinePaymentStorage
        offlinePaymentStorage.deleteAllExpired(currentTime)
        offlineLimitationsStorage.syncWithDatabase(
            offlinePaymentStorage.totalCount,
            offlinePaymentStorage.totalAmount
        )
        offlinePaymentDatabase.declinedOfflinePaymentStorage.deleteAllExpired(currentTime)
    }

    /**
     * Each event's retentionPeriod is milliseconds since the local transaction time, measured with
     * System.currentTimeMillis. Expiry itself is judged with the platform clock. Example: a
     * transaction at 1_000_000 reported at 1_600_000 gives 600_000.
     */
    private fun trackExpiredOfflineTransactions(currentTime: Long) {
        // expired approved payments
        val allExpiredPaymentEvents = offlinePaymentDatabase.offlinePaymentStorage
            .getAllExpired(currentTime)
            .map {
                StoreAndForwardDeletedExpiredTransaction(
                    paymentSessionId = it.paymentSessionId,
                    localTransactionId = it.localTransactionId,
                    sdkApproved = true,
                    retentionPeriod = System.currentTimeMillis() - it.localTransactionTime
                )
            }
        // expired declined payments
        val allExpiredDeclinedPaymentEvents = offlinePaymentDatabase.declinedOfflinePaymentStorage
            .getAllExpired(currentTime)
            .map {
                StoreAndForwardDeletedExpiredTransaction(
                    paymentSessionId = it.paymentSessionId,
                    localTransactionId = it.localTransactionId,
                    sdkApproved = false,
                    retentionPeriod = System.currentTimeMillis() - it.localTransactionTime
                )
            }

        (allExpiredPaymentEvents + allExpiredDeclinedPaymentEvents).forEach {
            reporter.report(it)
        }
    }

    /**
     * KEEP means that if a batch forward is already enqueued or running, this request is dropped
     * rather than queued behind it.
     */
    private fun enqueueBatchForwardWork() {
        if (!merchantConfig.isLoggedIn) {
            return
        }
        logger.d("[SAF] enqueueBatchForwardWork()")
        workManager.enqueueUniqueWork(
            "work_manager_unique_name_saf_forward",
            ExistingWorkPolicy.KEEP,
            workRequestForwardOfflinePayments()
        )
    }

    /**
     * Blocks on the WorkManager future and inspects only the first WorkInfo of the unique batch
     * work. If that batch is RUNNING, a per-transaction retry with zero delay is enqueued under a
     * name unique to the transaction id, and KEEP stops duplicates for the same id from stacking.
     * In any other state, including no work at all, the batch is enqueued instead.
     */
    override fun enqueueForwardWork(forwardWork: ForwardWork) {
        if (!merchantConfig.isLoggedIn) {
            return
        }
        val workInfos = workManager.getWorkInfosForUniqueWork("work_manager_unique_name_saf_forward").get()
        val mainWorkInfo = workInfos?.firstOrNull()
        val workInfoState = mainWorkInfo?.state
        if (workInfoState == WorkInfo.State.RUNNING) {
            logger.d("[SAF] WorkInfo.State.RUNNING Schedule RetryWorker (delay=0) $forwardWork")
            workManager.enqueueUniqueWork(
                "forward_tx_work_" + forwardWork.localTransactionId,
                ExistingWorkPolicy.KEEP,
                workRequestRetryForward(forwardWork, 0L)
            )
        } else {
            enqueueBatchForwardWork()
        }
    }

    /**
     * Returns whatever entry the storage yields first, or null when it is empty.
     */
    override val oldestOfflinePayment: StoredPaymentItem?
        get() = offlinePaymentDatabase.offlinePaymentStorage.firstOrNull()

    /**
     * Null when no merchant is logged in.
     */
    override val customLimits: OfflinePaymentLimits?
        get() = orgId?.let {
            offlineCustomLimitsStorage.getOfflineCustomLimits(it)
        }

    /**
     * Every read of this property reports an analytics event, whether or not the returned flow is
     * ever collected. The read-only view stops callers from emitting.
     */
    override val offlineEventFlow: SharedFlow<OfflinePaymentEvent>
        get() {
            logger.d("[SAF] observeOfflineEventFlow")
            reporter.report(StoreAndForwardObservedForwardResult)
            return _offlineEventFlow.asSharedFlow()
        }

    /**
     * The analytics event is reported even when orgId is null and nothing is saved.
     */
    override fun setCustomLimits(offlinePaymentLimits: OfflinePaymentLimits) {
        reporter.report(
            StoreAndForwardSetLimits(
                maxTotalAmount = offlinePaymentLimits.maxTotalAmount,
                maxTxAmount = offlinePaymentLimits.maxTransactionAmount
            )
        )
        orgId?.let {
            offlineCustomLimitsStorage.setOfflineCustomLimits(it, offlinePaymentLimits)
        }
    }

    override fun resetCustomLimits() {
        orgId?.let {
            offlineCustomLimitsStorage.resetOfflineCustomLimits(it)
        }
    }

    /**
     * Maps every stored approved row on each access; nothing is cached.
     */
    override val offlinePayments: List<OfflinePaymentInfo>
        get() {
            return offlinePaymentStorage.getAll().map { it.toOfflinePaymentInfo() }
        }

    /**
     * Loads all declined rows just to count them.
     */
    override val totalDeclinedPayments: Int
        get() = offlinePaymentDatabase.declinedOfflinePaymentStorage.getAll().size

    /**
     * Read from the limitation counters, not the database, so it reflects the last update or sync
     * of those counters.
     */
    override val totalStoredAmount: Long
        get() = offlineLimitationsStorage.totalAmount

    override fun checkAttestation(): OfflineAttestation.Result {
        return offlineAttestation.isDeviceSupported()
    }

    override fun checkAccountEligible(offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult {
        return offlineAvailabilityValidator.checkAccountEligible(offlineConfig)
    }

    override fun checkAvailability(
        amount: Long?,
        offlineConfig: OfflineConfig?
    ): OfflineAvailabilityValidator.ApiResult {
        // A null amount is checked as 0.
        return offlineAvailabilityValidator.checkAvailability(amount ?: 0, offlineConfig)
    }

    /**
     * Uses the first offline config matching the reader model; null entries never match. A missing
     * config or a null mode list yields false. Example: approveEntryModes ["CHIP"] with entryMode
     * "CHIP" gives true, and "SWIPE" gives false.
     */
    override fun isEntryModeSupported(
        paymentConfiguration: PaymentConfiguration,
        readerModel: ReaderModel,
        entryMode: String
    ): Boolean {
        val readerOfflineConfig =
            paymentConfiguration.offlineConfigs.firstOrNull { it?.readerModel == readerModel }

        return readerOfflineConfig?.approveEntryModes?.contains(entryMode) == true
    }

    /**
     * A null payment uses the current time, so its elapsed time is 0. With no orgId or no
     * configured max time, the result is true. Example: a max of 86400 s is 86_400_000 ms, so a
     * payment stored 90_000_000 ms ago exceeds it.
     */
    override fun isExceedMaxOfflineTime(offlinePayment: StoredPaymentItem?): Boolean {
        val clock = platform.clock
        val currentTimeMillis = clock.currentWallTime
        val storedTimeMillis = offlinePayment?.localTransactionTime ?: currentTimeMillis

        return orgId?.let { orgId ->
            offlineConfigurationStorage.getOfflineMaxTime(orgId)?.let { maxTimeSeconds ->
                (currentTimeMillis - storedTimeMillis) > TimeUnit.SECONDS.toMillis(maxTimeSeconds)
            } ?: true
        } ?: true
    }

    /**
     * ONLINE always needs the network. OFFLINE needs it when no offline config was found or the
     * beta flag is off. Example: OFFLINE with a config and the flag on gives false.
     */
    override fun isNetworkPrerequisite(
        processingMode: ProcessingMode,
        isOfflineConfigFound: Boolean
    ): Boolean {
        return when (processingMode) {
            ProcessingMode.ONLINE -> true
            ProcessingMode.OFFLINE -> !isOfflineConfigFound || !isBetaFlagEnabled
        }
    }

    /**
     * Falls back to DEFAULT_RETENTION_SECONDS both when no orgId is set and when storage has no
     * value for it.
     */
    @get:SuppressLint("VisibleForTests")
    override val retentionSeconds: Long
        get() = orgId?.let { orgId ->
            offlineConfigurationStorage.getOfflineRetentionTime(orgId)
        } ?: DEFAULT_RETENTION_SECONDS

    /**
     * Stored payments not yet attempted keep the cache valid (false), whatever its age. With no
     * TTL, the inner let yields null and the outer elvis returns true, as it does with no orgId.
     * Example: a TTL of 3600 s is 3_600_000 ms, so a cache 4_000_000 ms old is invalidated.
     */
    override fun shouldInvalidatePaymentConfigurationCache(
        cacheTimestamp: Long
    ): Boolean {
        return orgId?.let { orgId ->
            if (offlinePaymentStorage.totalCountUnattempted > 0) {
                false
            } else {
                offlineConfigurationStorage.getOfflineCacheTTL(orgId)?.let { ttl ->
                    platform.clock.currentWallTime - cacheTimestamp > TimeUnit.SECONDS.toMillis(ttl)
                }
            }
        } ?: true
    }

    /**
     * Each `return` inside the lambdas leaves the whole function. Check order matters: pending
     * unattempted payments force false before any reader check. With no orgId or no TTL, the
     * result is true before any reader check.
     */
    override fun shouldInvalidateReaderConfigurationCache(
        readerConfig: ReaderConfiguration?,
        readerInfo: CardReaderInfo
    ): Boolean {
        return orgId?.let { orgId ->
            offlineConfigurationStorage.getOfflineCacheTTL(orgId)?.let {
                if (offlinePaymentStorage.totalCountUnattempted > 0) {
                    return false
                }

                // No stored configuration
                if (readerConfig == null) {
                    return true
                }

                if (!getCanSkipConfigurationOffline(readerInfo.model)) {
                    // The reader config cannot be validated, so force TTL expiry.
                    return true
                }

                // A software or firmware change on the reader since the configuration was saved
                // invalidates it regardless of age.
                if (readerInfo.software.softwareVersionName != readerConfig.softwareVersion) {
                    return true
                }

                if (readerInfo.software.firmwareVersion != readerConfig.firmwareVersion) {
                    return true
                }

                val clock = platform.clock

                // Compare TTL using the saved timestamp
                (clock.currentWallTime - readerConfig.timestamp) >
                    TimeUnit.SECONDS.toMillis(it)
            }
        } ?: true
    }

    @Suppress("TooManyFunctions")
    private fun getCanSkipConfigurationOffline(readerModel: ReaderModel): Boolean {
        // Only these reader models may skip reconfiguration while offline.
        return when (readerModel) {
            ReaderModel.DatecsV3,
-> true
            else -> false
        }
    }

    @Suppress("LongParameterList")
    override fun storedDebugPayment(payment: StoredPayment) {
        offlinePaymentDatabase.offlinePaymentStorage.store(payment)
    }

    @Suppress("LongParameterList")
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    override fun storeOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        txConfig: TransactionConfig,
        platform: Platform,
        onlineAuthorizationEvent: List<ByteArray>,
        offlineReceiptData: OfflineReceiptData,
        location: LocationData?
    ): TransactionApprovedPayload {
        val transaction = ApprovedOfflineTransaction(
            userConfig = userConfig,
            readerInfo = readerInfo,
            transactionInfo = transactionInfo,
            txConfig = txConfig,
            platform = platform,
            onlineAuthEvent = onlineAuthorizationEvent,
            offlinePaymentStorage = offlinePaymentStorage,
            offlineLimitationsStorage = offlineLimitationsStorage,
            offlineReceiptData = offlineReceiptData,
            retentionSeconds = retentionSeconds,
            location = location,
            paymentSessionId = transactionInfo.id
        )

        val payload = storePaymentManager.storePayment(transaction)
        val localTransactionId = payload.localTransactionId

        // A null local id skips forwarding and the MerchantApproved event. The stored-transaction
        // analytics below are still reported.
        if (localTransactionId != null) {
            enqueueForwardWork(ForwardWork.ApprovedPayment(localTransactionId))

            logger.d("[SAF] Emit OfflineEvent OfflinePaymentEvent.MerchantApproved")
            // tryEmit's result is ignored. If the event cannot be buffered, it is not retried.
            _offlineEventFlow.tryEmit(MerchantApproved(payload.toOfflinePaymentInfo()))
        }
        // Totals are read after storing, so they include this payment if the store updated the
        // limitation counters.
        reporter.report(
            StoreAndForwardStoredTransaction(
                transactionInfo = transactionInfo,
                readerInfo = readerInfo,
                localTransactionId = payload.localTransactionId,
                sdkApproved = true,
                totalOfflineCount = offlineLimitationsStorage.totalCount,
                totalOfflineAmount = offlineLimitationsStorage.totalAmount
            )
        )
        return payload
    }

    /**
     * Unlike the approved debug path, this updates the declined counter and schedules a batch
     * forward.
     */
    override fun storedDebugDeclinedPayment(payment: StoredDeclinedPayment) {
        offlinePaymentDatabase.declinedOfflinePaymentStorage.store(payment)
        offlineLimitationsStorage.onDeclinedTransactionInserted()
        enqueueBatchForwardWork()
    }

    @Suppress("LongParameterList")
    override fun storeDeclinedOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        readerEvent: List<ByteArray>,
        descriptors: List<ByteArray>,
        reason: MerchantDeclineReason,
        platform: Platform,
        location: LocationData?
    ): UUID {
        // Reported before anything is stored, so the cancellation is recorded even if storing
        // throws.
        reporter.report(
            StoreAndForwardCancelledBySDK(
                transactionInfo,
                readerInfo,
                reason = reason.name
            )
        )

        // The property is read once into a local so the lookup runs a single time.
        val retentionSeconds = retentionSeconds
        val transaction = DeclinedOfflineTransaction(
            userConfig = userConfig,
            transactionReference = transactionInfo.reference,
            readerEvent = readerEvent,
            descriptors = descriptors,
            declineReason = reason,
            amount = transactionInfo.amount,
            platform = platform,
            declinedOfflinePaymentStorage = offlinePaymentDatabase.declinedOfflinePaymentStorage,
            offlineLimitationsStorage = offlineLimitationsStorage,
            retentionSeconds = retentionSeconds,
            location = location,
            paymentSessionId = transactionInfo.id
        )

        val uuid = storePaymentManager.storeDeclinedPayment(transaction)

        // Declined payments are identified for forwarding by the UUID string from storage rather
        // than a local transaction id.
        enqueueForwardWork(ForwardWork.DeclinedPayment(uuid.toString()))
        reporter.report(
            StoreAndForwardStoredTransaction(
                transactionInfo,
                readerInfo,
                localTransactionId = null,
                sdkApproved = false,
                sdkDeclineReason = reason.name
            )
        )

        return uuid
    }
}
