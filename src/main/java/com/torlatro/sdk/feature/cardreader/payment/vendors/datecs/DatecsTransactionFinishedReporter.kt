/*
 * Watches the state of Datecs card readers and tells the backend how each online transaction
 * ended: a finalize request on approval, an abort request on decline. Requests go through the
 * network client of the finished transaction's config. The outer manager keeps one
 * ReaderStateObserver per tag in a map guarded by its own monitor, and registering a tag twice
 * throws. Each observer listens on the given events loop and sends its request with or without
 * explicit timeouts, depending on a beta flag. Failed requests are sent again from the main thread
 * after a delay, counted by one atomic counter per observer, and abort outcomes also go to
 * analytics.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import android.os.Handler
import android.os.Looper
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.NetworkTimeoutBetaFlagManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.network.AbortRequest
import com.torlatro.sdk.feature.cardreader.payment.network.FinalizeRequest
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Backend path for declined transactions, and the only path whose outcome is reported to
 * analytics.
 */
private const val DATECS_ABORT = "datecs/abort"

/**
 * Backend path for approved online transactions.
 */
private const val DATECS_FINALIZE_PAYMENT = "datecs/finalize"

// Delay before a failed request is sent again
private const val RETRY_INTERVAL_IN_MILLIS = 2000L

/**
 * Re-sends allowed after the first failure, so a request is tried at most three times.
 */
private const val RETRY_MAX_COUNT = 2

/**
 * Created lazily on first use and shared by all observers, each of which takes a per-tag logger
 * from it.
 */
private val Log.Companion.datecsTransactionFinishedReporter: Log by lazy { Log.get("DatecsTransactionFinishedReporter") }

internal class DatecsTransactionFinishedReporter(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter,
    private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager
) : ReaderStateManager {

    /**
     * Maps a reader tag to its observer; every read and write of it happens inside
     * synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    override fun forget(tag: String) {
        // The entry is removed under the lock but unregistered after the lock is released; an
        // unknown tag yields null and nothing else happens.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Readers of any other model return here without being tracked.
        if (model != ReaderModel.DatecsV3 && model != ReaderModel.DatecsV2 && model != ReaderModel.DatecsV1 && model != ReaderModel.DatecsTouchV1) return
        synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            } else {
                // The observer is built and stored under the lock, the block returns it, and it
                // subscribes to the reader only after the lock is released.
                ReaderStateObserver(
                    tag,
                    reader,
                    appInfo,
                    platform,
                    locationInfo,
                    reporter,
                    networkTimeoutBetaFlagManager
                ).also { o ->
                    observers[tag] = o
                }
            }
        }.register(eventsLoop)
    }

    /**
     * Turns one reader's Approved and Declined states into backend calls, and holds the retry
     * counter and main-thread handler those calls use.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val reporter: TransactionAnalyticsReporter,
        private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager
    ) {
        private val logger = Log.datecsTransactionFinishedReporter[tag]
        /**
         * One counter for both finalize and abort sends; each new report resets it to zero before
         * the first attempt.
         */
        private val retryCount = AtomicInteger(0)
        /**
         * Any state other than Approved or Declined is ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                if (state is TransactionReaderStates.Approved) onTransactionApproved(state)
                else if (state is TransactionReaderStates.Declined) onTransactionDeclined(state)
            }
        }
        /**
         * Retries are posted to the main looper, not to the events loop the states arrive on.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Looks up the cookies for the abort path, not for the path argument, and returns the
         * value of the RP-SESS cookie, or null if there is none.
         */
        private fun NetworkClient.getClientSessionId(path: String): String? {
            val cookies = getCookiesForRequest(DATECS_ABORT)
            val cookie = cookies.firstOrNull { it.name == "RP-SESS" }
            return cookie?.value
        }

        private fun NetworkClient.makeApiRequest(path: String, requestBody: String) {
            val networkClient = this

            // Only onFailure schedules a retry; any response, even an unsuccessful one, ends the
            // attempts.
            request(path, requestBody, object : NetworkClient.Callback {
                override fun onFailure(e: IOException?) {
                    trackRequestStatus(path, false)

                    // If an IOException was received, retry this twice
                    logger.e("Request failed", e)
                    // Example: the first failure reads 0, increments to 1 and re-sends; the second
                    // reads 1 and goes to 2; the third reads 2 and stops.
                    if (retryCount.get() < RETRY_MAX_COUNT) {
                        retryCount.getAndIncrement()
                        handler.postDelayed({
                            networkClient.makeApiRequest(path, requestBody)
                        }, RETRY_INTERVAL_IN_MILLIS)
                    }
                }

                override fun onResponse(response: NetworkClient.Response) {
                    trackRequestStatus(path, true)

                    // An unsuccessful HTTP code is only logged.
                    if (!response.isSuccessful()) return logger.d("App <- Backend http code: ${response.getCode()}")

                    val body = response.body()
                    logger.d("App <- Backend $body")
                }
            })
        }

        /**
         * Same retry flow as makeApiRequest, but every attempt, retries included, passes the
         * timeout as both of the last two request arguments.
         */
        private fun NetworkClient.makeApiRequestWithTimeout(
            path: String,
            requestBody: String,
            timeout: Long
        ) {
            val networkClient = this

            request(
                path,
                requestBody,
                object : NetworkClient.Callback {
                    override fun onFailure(e: IOException?) {
                        trackRequestStatus(path, false)

                        // If an IOException was received, retry this twice
                        val retries = retryCount.get()
                        logger.e("$path request failed: retry = $retries", e)
                        if (retries < RETRY_MAX_COUNT) {
                            retryCount.getAndIncrement()
                            handler.postDelayed({
                                networkClient.makeApiRequestWithTimeout(path, requestBody, timeout)
                            }, RETRY_INTERVAL_IN_MILLIS)
                        }
                    }

                    override fun onResponse(response: NetworkClient.Response) {
                        trackRequestStatus(path, true)

                        if (!response.isSuccessful()) return logger.d("App <- Backend http code: ${response.getCode()}")

                        val body = response.body()
                        logger.d("App <- Backend $body")
                    }
                },
                timeout,
                timeout
            )
        }

        /**
         * Offline approvals produce no backend call.
         */
        private fun onTransactionApproved(state: TransactionReaderStates.Approved) {
            if (state.transaction.processingMode == ProcessingMode.OFFLINE) return

            val transaction = state.transactionConfig
            // The request carries app and platform info, the last known location, the reader
            // identifier derived from model and capabilities, and the transaction's reference and
            // local id.
            val request = FinalizeRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                .identifier(state.info.run { model.identifier(capabilities) })
                .reference(state.transaction.reference)
                .localId(state.transaction.id)
                .build()

            // The flag picks the timed variant with a 15-second timeout; otherwise the request
            // uses the client's own timeouts.
            if (networkTimeoutBetaFlagManager.shouldSetNewTimeout()) {
                logger.d("App -> Backend [$DATECS_FINALIZE_PAYMENT] (with timeout 10s) $request")
                reportTransactionStatusWithTimeout(
                    transaction.networkClient,
                    DATECS_FINALIZE_PAYMENT,
                    request,
                    TimeUnit.SECONDS.toMillis(15)
                )
            } else {
                logger.d("App -> Backend [$DATECS_FINALIZE_PAYMENT] $request")
                reportTransactionStatus(transaction.networkClient, DATECS_FINALIZE_PAYMENT, request)
            }
        }

        /**
         * A decline without a transaction config has no network client to use, so nothing is sent.
         */
        private fun onTransactionDeclined(state: TransactionReaderStates.Declined) {
            val transaction = state.transactionConfig
                ?: return

            // Don't call cancel Api for offline transactions
            if (state.transaction.processingMode == ProcessingMode.OFFLINE) return

            // Same fields as the finalize request, plus the title of the decline reason.
            val request = AbortRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                .reason(state.reason.title)
                .identifier(state.info.run { model.identifier(capabilities) })
                .reference(state.transaction.reference)
                .localId(state.transaction.id)
                .build()

            logger.d("App -> Backend [$DATECS_ABORT] (with timeout 10s) $request")
            if (networkTimeoutBetaFlagManager.shouldSetNewTimeout()) {
                reportTransactionStatusWithTimeout(
                    transaction.networkClient,
                    DATECS_ABORT,
                    request,
                    TimeUnit.SECONDS.toMillis(10)
                )
            } else {
                reportTransactionStatus(
                    transaction.networkClient,
                    DATECS_ABORT,
                    request
                )
            }
        }

        private fun reportTransactionStatus(
            networkClient: NetworkClient,
            path: String,
            requestBody: String
        ) {
            // Reset before the first attempt so a previous report's failures don't shorten this
            // one's retries.
            retryCount.set(0)
            networkClient.makeApiRequest(path, requestBody)
        }

        private fun reportTransactionStatusWithTimeout(
            networkClient: NetworkClient,
            path: String,
            requestBody: String,
            timeout: Long
        ) {
            retryCount.set(0)
            networkClient.makeApiRequestWithTimeout(path, requestBody, timeout)
        }

        /**
         * Only abort calls are tracked; abortStatus is true when any response arrived and false
         * when the call failed.
         */
        private fun NetworkClient.trackRequestStatus(path: String, abortStatus: Boolean) {
            if (path != DATECS_ABORT) return

            // No event is sent when the session cookie is missing.
            getClientSessionId(path)?.let {
                reporter.report(
                    TransactionAnalyticsReporter.Event.AbortTransactionResult(it, abortStatus)
                )
            }
        }

        /**
         * Must be called before states are delivered; unregister detaches the same observer
         * instance.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
