/*
 * Sends payments stored while offline to the backend, then deletes each record, bumps its attempt
 * count or schedules a delayed WorkManager retry, and reports analytics and events on
 * offlineEventFlow. doForward reads both the approved and the declined stores. Items never tried
 * go straight onto an in-memory shared flow. Items tried before get a backoff-delayed retry
 * worker, whose later retryForward call puts them on that same flow. A collector started by
 * startForwardQueue turns each ForwardWork into a suspended network request, bridged from
 * NetworkClient callbacks. queueReadiness tells enqueueForwardWork when that collector is running.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.offline.api.toOfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.toResult
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.calculateExponentialBackoff
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Acts as its own CoroutineScope, so the queue collector launched in startForwardQueue lives in
 * this object's scope until stopForwardQueue cancels it. The queue is first started from init.
 */
internal class ForwardPaymentManagerImpl(
    private val offlinePaymentManager: OfflinePaymentManager,
    private val offlinePaymentDatabase: OfflinePaymentDatabase,
    private val offlineLimitationsStorage: OfflineLimitationsStorage,
    networkModule: NetworkModule,
    private val merchantConfig: MerchantConfig,
    private val platform: Platform,
    private val workManager: WorkManager,
    private val reporter: StoreAndForwardAnalyticsReporter,
    private val offlineEventFlow: MutableSharedFlow<OfflinePaymentEvent>,
    ioDispatcher: CoroutineDispatcher,
) : ForwardPaymentManager, CoroutineScope {
    private val logger = Log.forwardPayments
    /**
     * Job of the running queue collector. It is null before the first start and after
     * stopForwardQueue, and startForwardQueue relaunches when it is null or inactive.
     */
    var forwardQueueJob: Job? = null
    /**
     * One client for the CardDeferred service in Payment scope, shared by approved and declined
     * requests.
     */
    private val networkClient = networkModule.createNetworkClient(Service.CardDeferred, Scope.Payment)

    /**
     * SupervisorJob keeps a failing child from cancelling the scope itself, so a later
     * startForwardQueue can still launch into it.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + SupervisorJob()

    /**
     * A default MutableSharedFlow has no replay and no buffer. A value emitted while nobody
     * collects is dropped, and emit suspends until the collector takes the value, which is why
     * enqueueForwardWork waits on queueReadiness first.
     */
    private val forwardQueue = MutableSharedFlow<ForwardWork>()

    /**
     * Moves from NOT_STARTED to ACTIVE when the collector's onStart runs, and to CANCELLED in
     * stopForwardQueue. A restart sets ACTIVE again.
     */
    val queueReadiness = MutableStateFlow(QueueState.NOT_STARTED)

    /**
     * Runs after the property initializers above it, so forwardQueue and queueReadiness already
     * exist when startForwardQueue uses them. Placing this block above those declarations would
     * touch uninitialized fields.
     */
    init {
        startForwardQueue()
    }

    enum class QueueState {
        NOT_STARTED,
        ACTIVE,
        CANCELLED
    }

    /**
     * Removes a forwarded declined record and tells the limitations storage that one declined
     * transaction is gone. Any exception is logged and swallowed, so the caller still resumes
     * true. If delete throws, the counter is not decremented.
     */
    private fun deleteDeclinedTxFromDatabase(declinedTx: StoredDeclinedPayment) {
        try {
            offlinePaymentDatabase.declinedOfflinePaymentStorage.delete(declinedTx.localTransactionId)
            offlineLimitationsStorage.onDeclinedTransactionDeleted()

            logger.d("[SAF][Declined] Delete declined ${declinedTx.localTransactionId}(count=${offlineLimitationsStorage.totalCount}, amount=${offlineLimitationsStorage.totalAmount})")
        } catch (e: Exception) {
            logger.e("[SAF][Declined] Update database failed", e)
        }
    }


    // OfflineTransactions
    private fun deleteFromDatabase(storedPayment: StoredPayment) {
        // Removes a forwarded approved record, then reports it and subtracts its amount from the
        // offline limitation totals. Because the delete comes first, a failing delete skips both
        // the analytics event and the limitation update, and the exception is only logged.
        try {
            offlinePaymentDatabase.offlinePaymentStorage.delete(storedPayment.localTransactionId)

            // retentionPeriod is System.currentTimeMillis() minus localTransactionTime. For
            // example, a record stored at 1,000,000 and deleted at 1,060,000 reports 60,000.
            reporter.report(
                StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedTransaction(
                    paymentSessionId = storedPayment.paymentSessionId,
                    localTransactionId = storedPayment.localTransactionId,
                    sdkApproved = true,
                    retentionPeriod = (System.currentTimeMillis() - storedPayment.localTransactionTime)
                )
            )
            offlineLimitationsStorage.onTransactionDeleted(storedPayment.amount)
            logger.d("[SAF] Delete approved ${storedPayment.localTransactionId}(count=${offlineLimitationsStorage.totalCount}, amount=${offlineLimitationsStorage.totalAmount})")
        } catch (e: Exception) {
            logger.e("[SAF] Update database failed", e)
        }
    }

    /**
     * Network errors and timeouts leave the attempt count unchanged, so a device that is simply
     * offline keeps the same backoff delay instead of growing it. Every other reason bumps the
     * count by one, including InProcess passed for an uploaded payment.
     */
    private fun updateAttemptedInDatabase(localTxId: String, reason: ForwardFailureReason) {
        when (reason){
            ForwardFailureReason.NetworkError,ForwardFailureReason.NetworkTimeout ->{}
            else ->{
                try {
                    offlinePaymentDatabase.offlinePaymentStorage.bumpForwardAttempts(localTxId)
                    logger.d("[SAF] Bump attempts $localTxId")
                } catch (e: Exception) {
                    logger.e("[SAF] Bump attempts failed", e)
                }
            }
        }
    }

    /**
     * Declined forwards carry no failure reason, so every failed forward bumps the count. Errors
     * are logged and ignored.
     */
    private fun updateDeclinedAttempted(localTxId: String) {
        try {
            offlinePaymentDatabase.declinedOfflinePaymentStorage.bumpForwardAttempts(localTxId)
            logger.d("[SAF][Declined] Bump attempts $localTxId")
        } catch (e: Exception) {
            logger.e("[SAF][Declined] Bump attempts failed", e)
        }
    }

    /**
     * Reads every stored approved payment and routes it. An item with attempts == 0 goes on the
     * in-memory queue at once. A higher count gets a retry worker delayed by
     * calculateExponentialBackoff of that count, so earlier failures are not retried immediately.
     */
    private suspend fun doForwardApprovedPayments() {
        val transactionsToForward = offlinePaymentDatabase.offlinePaymentStorage.getStoredPaymentItems()

        // Split transactions that haven't been forwarded from those that already have been attempted before.
        val partitioned = transactionsToForward.partition { it.attempts == 0 }

        // enqueueForwardWork throws TimeoutCancellationException if the queue is not ACTIVE within
        // 1000 ms. The exception propagates out of this loop and out of doForward, so the
        // remaining items are not routed in this pass.
        partitioned.first.forEach { txItem ->
            enqueueForwardWork(ForwardWork.ApprovedPayment(txItem.localTransactionId))
        }
        // scheduleRetryWorker uses ExistingWorkPolicy.KEEP, so an item that already has a pending
        // worker keeps it. Repeated doForward calls therefore do not pile up workers for the same
        // id.
        partitioned.second.forEach { txItem ->
            val delay = txItem.attempts.calculateExponentialBackoff()
            scheduleRetryWorker(ForwardWork.ApprovedPayment(txItem.localTransactionId), delay)
        }
    }

    /**
     * Same routing as doForwardApprovedPayments, applied to the declined store and producing
     * DeclinedPayment work.
     */
    private suspend fun doForwardDeclinedPayments() {
        val transactionsToForward = offlinePaymentDatabase.declinedOfflinePaymentStorage.getStoredPaymentItems()

        // Split transactions that haven't been forwarded from those that already have been attempted before.
        val partitioned = transactionsToForward.partition { it.attempts == 0 }

        partitioned.first.forEach { txItem ->
            enqueueForwardWork(ForwardWork.DeclinedPayment(txItem.localTransactionId))
        }
        partitioned.second.forEach { txItem ->
            val delay = txItem.attempts.calculateExponentialBackoff()
            scheduleRetryWorker(ForwardWork.DeclinedPayment(txItem.localTransactionId), delay)
        }
    }

    /**
     * Loads the approved record and suspends until sendForwardRequest's callback fires, with each
     * branch resuming once. It resumes true only for Processed and UploadedWithoutObserver, where
     * the record is deleted. A missing record, a failure or Uploaded resumes false.
     */
    private suspend fun forwardApprovedPayment(localTxId: String) = suspendCancellableCoroutine<Boolean> { cont ->
        val storedPayment = (offlinePaymentDatabase.offlinePaymentStorage.getByTxId(localTxId))
        if (storedPayment == null)
            cont.resume(false)
        else {
            // storedPayment.forwardAttempts below is the value read before any bump. So the first
            // failure schedules its retry with the backoff for 0 attempts.
            sendForwardRequest(storedPayment) { result ->
                when (result) {
                    is ForwardApprovedPaymentResult.Failed -> {
                        logger.d("[SAF] ForwardApprovedPaymentResult.Failed $localTxId")
                        // The reason decides whether the count is bumped, but the retry is
                        // scheduled in both cases.
                        updateAttemptedInDatabase(localTxId, result.reason)
                        scheduleRetryWorker(
                            ForwardWork.ApprovedPayment(localTxId),
                            storedPayment.forwardAttempts.calculateExponentialBackoff()
                        )
                        val event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedForward(
                            paymentSessionId = storedPayment.paymentSessionId,
                            sdkApproved = true,
                            forwardAttempts = storedPayment.forwardAttempts,
                            localTransactionId = localTxId
                        )
                        reporter.report(
                            event
                        )
                        cont.resume(false)

                    }
                    is ForwardApprovedPaymentResult.Uploaded -> {
                        // The backend accepted the payment but has not finished it, while someone
                        // observes offlineEventFlow. The record is kept, its count is bumped
                        // through InProcess, and a retry worker will forward it again later.
                        logger.d("[SAF] ForwardApprovedPaymentResult.Uploaded $localTxId")
                        updateAttemptedInDatabase(localTxId, ForwardFailureReason.InProcess)
                        scheduleRetryWorker(
                            ForwardWork.ApprovedPayment(localTxId),
                            storedPayment.forwardAttempts.calculateExponentialBackoff()
                        )

                        val uploadEvent = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                            paymentSessionId = storedPayment.paymentSessionId,
                            sdkApproved = true,
                            forwardAttempts = storedPayment.forwardAttempts,
                            localTransactionId = localTxId
                        )
                        reporter.report(uploadEvent)
                        // tryEmit does not suspend inside the network callback, and its Boolean
                        // result is not checked.
                        offlineEventFlow.tryEmit(OfflinePaymentEvent.ProcessingOnline(storedPayment.toOfflinePaymentInfo()))
                        cont.resume(false)
                    }

                    is ForwardApprovedPaymentResult.UploadedWithoutObserver -> {
                        // With no observer, the upload alone is treated as final: the record is
                        // deleted and no event is published.
                        logger.d("[SAF] ForwardApprovedPaymentResult.UploadedWithoutObserver $localTxId")
                        val uploadEvent = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                            paymentSessionId = storedPayment.paymentSessionId,
                            sdkApproved = true,
                            forwardAttempts = storedPayment.forwardAttempts,
                            localTransactionId = storedPayment.localTransactionId
                        )
                        reporter.report(uploadEvent)
                        deleteFromDatabase(storedPayment)
                        cont.resume(true)
                    }

                    is ForwardApprovedPaymentResult.Processed -> {
                        // payload.toResult combines the backend fields with the stored record. The
                        // approved flag of that result is reported as beApproved.
                        logger.d("[SAF] ForwardApprovedPaymentResult.Processed $localTxId")
                        val paymentResult = result.payload.toResult(storedPayment)
                        reporter.report(
                            StoreAndForwardAnalyticsReporter.Event.StoreAndForwardProcessedByBackend(
                                beApproved = paymentResult.approved,
                                paymentSessionId = storedPayment.paymentSessionId,
                                forwardAttempts = storedPayment.forwardAttempts,
                                sdkApproved = true,
                                localTransactionId = storedPayment.localTransactionId
                            )
                        )
                        // The delete runs before ProcessedOnline is emitted, so an observer
                        // reacting to the event no longer finds the record in storage unless the
                        // delete failed.
                        deleteFromDatabase(storedPayment)
                        offlineEventFlow.tryEmit(OfflinePaymentEvent.ProcessedOnline(paymentResult))
                        cont.resume(true)
                    }
                }
            }
        }
    }

    /**
     * Declined counterpart of forwardApprovedPayment, with two outcomes. A successful upload
     * deletes the record and resumes true. A failure bumps attempts, schedules a backoff retry and
     * resumes false, and a missing record also resumes false.
     */
    private suspend fun forwardDeclinedPayment(localTxId: String)= suspendCancellableCoroutine<Boolean> { cont ->
        val storedDeclinedPayment = offlinePaymentDatabase.declinedOfflinePaymentStorage.getByTxId(localTxId)
        if (storedDeclinedPayment == null)
            cont.resume(false)
        else {
            sendForwardDeclinedRequest(storedDeclinedPayment) { result ->
                when (result) {
                    is ForwardDeclinedPaymentResult.Failed -> {
                        logger.d("[SAF][Declined] ForwardDeclinedPaymentResult.Failed $localTxId")
                        updateDeclinedAttempted(localTxId)
                        scheduleRetryWorker(
                            ForwardWork.DeclinedPayment(localTxId),
                            storedDeclinedPayment.forwardAttempts.calculateExponentialBackoff()
                        )
                        // The declined failure event carries only the session id and
                        // sdkApproved=false.
                        val event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedForward(
                            paymentSessionId = storedDeclinedPayment.paymentSessionId,
                            sdkApproved = false
                        )
                        reporter.report(event)
                        cont.resume(false)

                    }

                    is ForwardDeclinedPaymentResult.Uploaded -> {
                        logger.d("[SAF][Declined] ForwardDeclinedPaymentResult.Uploaded $localTxId")

                        val uploadEvent = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                            paymentSessionId = storedDeclinedPayment.paymentSessionId,
                            sdkApproved = false
                        )
                        reporter.report(uploadEvent)

                        deleteDeclinedTxFromDatabase(storedDeclinedPayment)
                        cont.resume(true)
                    }
                }
            }
        }
    }

    /**
     * Maps a declined forward reply to a result. A transport failure, an unsuccessful status or
     * any exception while reading the response gives Failed. Every successful status gives
     * Uploaded, and the body is read only for logging.
     */
    class ForwardDeclinedResponseCallback(
        val logger: Log,
        val callback: (ForwardDeclinedPaymentResult) -> Unit
    ) : NetworkClient.Callback {
        override fun onFailure(e: IOException?) {
            logger.e("[SAF][Declined] Request failed", e)
            callback(ForwardDeclinedPaymentResult.Failed)
        }

        override fun onResponse(response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful()) {
                    logger.d("[SAF][Declined] App <- Backend [${response.getCode()}]")
                    callback(ForwardDeclinedPaymentResult.Failed)
                    return
                }
                // If body() throws, the catch below turns it into Failed.
                val body = response.body()
                logger.d("[SAF][Declined] App <- Backend [${response.getCode()}] [$body]")
                callback(ForwardDeclinedPaymentResult.Uploaded)
            } catch (e: Exception) {
                logger.e("[SAF][Declined] Response processing failed", e)
                callback(ForwardDeclinedPaymentResult.Failed)
            }
        }
    }

    /**
     * Posts the stored deferredRequest as it is. The result arrives later through
     * ForwardDeclinedResponseCallback.
     */
    private fun sendForwardDeclinedRequest(
        declinedPayment: StoredDeclinedPayment,
        callback: (ForwardDeclinedPaymentResult) -> Unit
    ) {
        val requestBody = declinedPayment.deferredRequest
        logger.d("[SAF][Declined] App -> Backend $requestBody")
        networkClient.request("datecs/deferred", requestBody, ForwardDeclinedResponseCallback(logger, callback))
    }

    /**
     * hasObserver() is evaluated when the request is sent, not when the reply arrives.
     * ForwardResponseCallback keeps that snapshot.
     */
    private fun sendForwardRequest(
        storedPayment: StoredPayment,
        callback: (ForwardApprovedPaymentResult) -> Unit
    ) {
        val requestBody = storedPayment.deferredRequest
        logger.d("[SAF] App -> Backend $requestBody")
        networkClient.request(
            "datecs/deferred",
            requestBody,
            ForwardResponseCallback(logger, platform, hasObserver(), callback)
        )
    }

    class ForwardResponseCallback(
        private val logger: Log,
        private val platform: Platform,
        private val hasObserver: Boolean,
        private val callback: (ForwardApprovedPaymentResult) -> Unit
    ) : NetworkClient.Callback {

        /**
         * Builds a DeferredResponsePayload from a JSON object body. A null or empty string throws
         * IOException, as does a top-level value that is not an object, such as an array or
         * number. JSONException is wrapped in IOException too, so the caller needs one catch.
         * Missing fields fall back to false, empty string or 0, and three keys are read in upper
         * case.
         */
        @Throws(IOException::class)
        private fun parseResponse(jsonStr: String?): DeferredResponsePayload {
            try {
                if (jsonStr.isNullOrEmpty())
                    throw IOException("Invalid response [$jsonStr]")
                val jsonObject = JSONTokener(jsonStr).nextValue() as? JSONObject
                    ?: throw IOException("Invalid response [$jsonStr]")
                return DeferredResponsePayload(
                    approved = jsonObject.optBoolean("approved", false),
                    transactionId = jsonObject.optString("transactionId", ""),
                    localTransactionId = jsonObject.optString("localTransactionId", ""),
                    referenceNumber = jsonObject.optString("referenceNumber", ""),
                    amount = jsonObject.optLong("amount", 0),
                    entryMode = jsonObject.optString("entryMode", ""),
                    maskedPan = jsonObject.optString("maskedPan", ""),
                    aid = jsonObject.optString("AID", ""),
                    tsi = jsonObject.optString("TSI", ""),
                    tvr = jsonObject.optString("TVR", ""),
                    applicationName = jsonObject.optString("applicationName", ""),
                    authorizationCode = jsonObject.optString("authorizationCode", ""),
                    cardType = jsonObject.optString("cardType", ""),
                    cvm = jsonObject.optString("cvm", "")
                )
            } catch (e: JSONException) {
                throw IOException(e)
            }
        }

        /**
         * A socket timeout becomes NetworkTimeout, and every other IOException, including null,
         * becomes NetworkError. Neither reason bumps the attempt count in
         * updateAttemptedInDatabase.
         */
        override fun onFailure(e: IOException?) {
            logger.e("[SAF] Request failed", e)
            when (e) {
                is SocketTimeoutException -> {
                    callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.NetworkTimeout))
                }
                is UnknownHostException -> {
                    callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.NetworkError))
                }
                else -> {
                    callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.NetworkError))
                }
            }
        }

        /**
         * For an unsuccessful response, 401 gives AuthRequired, 503 gives ServerError and 404
         * gives UnsuccessfulResponse. Among successful codes, 202 with no observer gives
         * UploadedWithoutObserver. 202 with an observer, or any other non-200 success, gives
         * Uploaded. Only 200 reaches body parsing.
         */
        override fun onResponse(response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful()) {
                    logger.d("[SAF] App <- Backend [${response.getCode()}]")
                    when (response.getCode()) {
                        401 -> {
                            callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.AuthRequired))
                            return
                        }
                        in 500..599 -> {
                            callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.ServerError)) // Server seems to experience problems.
                            return
                        }
                        else -> {
                            callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.UnsuccessfulResponse)) // Unexpected issue with response.
                            return
                        }
                    }
                }

                // hasObserver is the snapshot taken when the request was sent.
                if (response.getCode() == 202 && !hasObserver) {
                    logger.d("[SAF] App <- Backend [${response.getCode()}]. No observer.")
                    callback(ForwardApprovedPaymentResult.UploadedWithoutObserver)
                    return
                } else if (response.getCode() != 200) {
                    logger.d("[SAF] App <- Backend [${response.getCode()}] Payment in process.")
                    callback(ForwardApprovedPaymentResult.Uploaded)
                    return
                }

                // Payment was processed.
                val body = response.body()
                logger.d("[SAF] App <- Backend [200] $body")
                // A 200 with a null or empty body counts as InvalidResponse, while a body that
                // fails to parse counts as ParsingError. Both bump attempts and schedule a retry
                // in forwardApprovedPayment.
                if (!body.isNullOrEmpty()) {
                    try {
                        val payload = parseResponse(body)
                        // forwardTime is stamped with the platform clock's wall time when the
                        // reply is parsed, not when the request was sent.
                        payload.forwardTime = platform.clock.currentWallTime
                        logger.d("[SAF] Publish forward result: $payload")
                        callback(ForwardApprovedPaymentResult.Processed(payload))
                    } catch (e: IOException) {
                        logger.e("[SAF] Parse payload failed", e)
                        callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.ParsingError))
                    }
                } else {
                    logger.d("[SAF] response body is empty")
                    callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.InvalidResponse))
                }
            } catch (e: Exception) {
                // Any other exception thrown above ends here and maps to InvalidResponse.
                logger.e("[SAF] Response processing failed", e)
                callback(ForwardApprovedPaymentResult.Failed(ForwardFailureReason.InvalidResponse))
            }
        }
    }

    /**
     * Entry point for a full sweep. It returns Cancelled without touching storage when the beta
     * flag is off or no merchant is logged in, and otherwise routes approved records, then
     * declined ones. Completed means the work was queued or scheduled, not that any payment
     * reached the backend.
     */
    override suspend fun doForward(): ForwardWorkerResult {
        if (!offlinePaymentManager.isBetaFlagEnabled) {
            logger.d("[SAF] Cancel doForward() Beta flag disabled")
            return ForwardWorkerResult.Cancelled
        }

        if (!merchantConfig.isLoggedIn) {
            logger.d("[SAF] Cancel doForward() User not logged in")
            return ForwardWorkerResult.Cancelled
        }

        doForwardApprovedPayments()
        doForwardDeclinedPayments()
        logger.d("[SAF] doForward() completed")

        return ForwardWorkerResult.Completed
    }

    /**
     * Makes sure a collector is running, waits up to 1000 ms for it to report ACTIVE, then emits.
     * Without the wait, an emit into the unbuffered shared flow before any subscriber would be
     * dropped. If readiness is not reached in time, withTimeout throws
     * TimeoutCancellationException to the caller.
     */
    suspend fun enqueueForwardWork(forwardWork: ForwardWork) {
        logger.d("[SAF] Enqueue work $forwardWork")
        startForwardQueue()
        withTimeout(1000) {
            queueReadiness.first { it == QueueState.ACTIVE }
        }
        logger.d("[SAF] ForwardQueue is Ready. Emit!")
        // Suspends until the collector accepts the value. With 10 forwards already in flight,
        // flatMapMerge stops taking new work, so this can wait for one to finish.
        forwardQueue.emit(forwardWork)
    }

    /**
     * True while at least one collector is subscribed to offlineEventFlow. This decides between
     * UploadedWithoutObserver and Uploaded on a 202.
     */
    internal fun hasObserver(): Boolean {
        return offlineEventFlow.subscriptionCount.value > 0
    }

    // Trigged by backoff WorkManager.
    override suspend fun retryForward(forwardWork: ForwardWork): ForwardWorkerResult {
        // Runs the same beta-flag and login checks as doForward, then puts the single item back on
        // the in-memory queue. There, the forward method reloads the record by id, so a record
        // deleted in the meantime resolves to false.
        if (!offlinePaymentManager.isBetaFlagEnabled) {
            logger.d("[SAF] Cancel retryForward() Beta flag disabled")
            return ForwardWorkerResult.Cancelled
        }

        if (!merchantConfig.isLoggedIn) {
            logger.d("[SAF] Cancel retryForward() User not logged in")
            return ForwardWorkerResult.Cancelled
        }

        enqueueForwardWork(forwardWork)

        return ForwardWorkerResult.Completed
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Synchronized
    private fun startForwardQueue() {
        // The queue restarts when the job is missing or inactive.
        // This covers the state after stopForwardQueue.
        if (forwardQueueJob == null || forwardQueueJob?.isActive == false) {
            logger.d("[SAF] startForwardQueue() - Starting queue")
            // flatMapMerge(10) runs up to 10 forwards at once, each as its own inner flow. The
            // Boolean each forward yields is collected by launchIn and not used further.
            forwardQueueJob = forwardQueue
                .onStart {
                    // onStart runs in the collector before the upstream shared flow is collected.
                    // This is the signal enqueueForwardWork waits for.
                    queueReadiness.value = QueueState.ACTIVE
                }
                .flatMapMerge(10) { work: ForwardWork ->
                    flow {
                        when (work) {
                            is ForwardWork.ApprovedPayment -> {
                                emit(forwardApprovedPayment(work.localTransactionId))
                            }

                            is ForwardWork.DeclinedPayment -> {
                                emit(forwardDeclinedPayment(work.localTransactionId))
                            }

                        }
                    }
                }
                .launchIn(this)
        }
    }

    /**
     * Schedules a retry worker whose unique name is built from the transaction id, using
     * ExistingWorkPolicy.KEEP. If a worker with that name is already pending or running, this
     * request is dropped and the earlier delay stands. Nothing is scheduled when no merchant is
     * logged in.
     */
    fun scheduleRetryWorker(forwardWork: ForwardWork, initialDelaySeconds: Long) {
        if (!merchantConfig.isLoggedIn) {
            logger.d("[SAF] Schedule RetryWorker failed - Not loggedIn")
            return
        }
        logger.d("[SAF] Schedule RetryWorker (delay=$initialDelaySeconds) $forwardWork")

        workManager.enqueueUniqueWork(
            "forward_tx_work_${forwardWork.localTransactionId}",
            ExistingWorkPolicy.KEEP,
            workRequestRetryForward(
                forwardWork = forwardWork,
                initialDelaySeconds = initialDelaySeconds
            )
        )
    }

    /**
     * Acts only on an active job. Cancelling it also cancels the forwardApprovedPayment and
     * forwardDeclinedPayment calls suspended inside it, and the next enqueueForwardWork restarts
     * the collector.
     */
    override fun stopForwardQueue() {
        if (forwardQueueJob?.isActive == true) {
            logger.d("[SAF] stopForwardQueue()")
            forwardQueueJob?.cancel()
            forwardQueueJob = null
            // enqueueForwardWork waits for ACTIVE, so after this it waits until a restarted
            // collector's onStart runs.
            queueReadiness.value = QueueState.CANCELLED
        }
    }
}
