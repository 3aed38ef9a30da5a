/*
 * Turns offline store-and-forward payment events into analytics dispatches. The public report
 * method picks a builder by the event's runtime type. Each builder fills a fresh JSONObject with
 * the SDK version key plus that event's fields, then passes it to analytics.dispatch inside a
 * Gdp.Event. Every Gdp.Event gets the same domain, subdomain and page, and an action name specific
 * to the event. Two JSONObject extension helpers copy purchase and reader details into the
 * payload; the cancelled, exceeded-limit and stored builders share them. The only state is the
 * injected analytics, so each call builds and sends its payload on its own, in any order.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardCancelledBySDK
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedExpiredTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardExceededLimit
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedForward
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardObservedForwardResult
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardProcessedByBackend
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardSetLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardStoredTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Holds nothing but analytics. An event that matches a branch in report leads to exactly one
 * dispatch call. An event that matches no branch leads to none.
 */
internal class StoreAndForwardAnalyticsReporterImpl(
    private val analytics: Analytics,
) : StoreAndForwardAnalyticsReporter {
    /**
     * TimeUnit conversion truncates toward zero. For example, 90_500 ms becomes 90 and 999 ms
     * becomes 0, so periods under one second are reported as 0.
     */
    private fun formatRetentionPeriod(period: Long): Long =
        TimeUnit.MILLISECONDS.toSeconds(period)

    /**
     * Builds the uploaded payload from the event's identifiers, its sdkApproved flag and its
     * forward attempt count. It adds no purchase or reader details.
     */
    private fun onUploadedTransaction(event: StoreAndForwardUploadedTransaction) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_UPLOADED_TRANSACTION,
                JSONObject().put(KEY_SDK_VERSION, "2.38.2")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_FORWARD_ATTEMPTS, event.forwardAttempts),
            )
        )
    }

    /**
     * The readerType value is computed by asking the model for an identifier, given the reader's
     * capabilities. It is not a stored field. The software version and serial are copied as they
     * are.
     */
    private fun JSONObject.putCardReaderInfo(
        info: CardReaderInfo,
    ) {
        put(KEY_READER_IDENTIFIER, info.model.identifier(info.capabilities))
        put(KEY_READER_SOFTWARE_VERSION, info.software.softwareVersionName)
        put(KEY_READER_SERIAL_NUMBER, info.serial)
    }

    /**
     * paymentSessionId is taken from the purchase id here, while the id-based builders fill the
     * same key from event.paymentSessionId. putOpt leaves reference out when its id is null.
     * Processing mode is written as its trackName string.
     */
    private fun JSONObject.putPurchaseInfo(
        info: PurchaseInfo,
    ) {
        put(KEY_PAYMENT_LOCAL_ID, info.id)
        putOpt(KEY_PAYMENT_REFERENCE, info.reference.id)
        put(KEY_PAYMENT_AMOUNT, info.amount)
        put(KEY_SAF_PROCESSING_MODE, info.processingMode.trackName)
    }

    /**
     * report calls this with event.reason. Under org.json, putting a null value removes the key,
     * so a null failureReason gives a payload with no reason field. All keys written here are
     * distinct, so the order of the put calls does not change the result.
     */
    fun onCancelledBySDK(transactionInfo: PurchaseInfo, readerInfo: CardReaderInfo, failureReason: String? = null) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_CANCELLED_BY_SDK,
                JSONObject().also {
                    it.putPurchaseInfo(transactionInfo)
                    it.putCardReaderInfo(readerInfo)
                    it.put(KEY_SDK_VERSION, "2.38.2")
                    it.put(KEY_FAILURE_REASON, failureReason)
                },
            )
        )
    }

    /**
     * The safe call skips the conversion when retentionPeriod is null, and the null put then omits
     * the key. Otherwise the value is sent in whole seconds, for example 86_400_000 ms becomes
     * 86400.
     */
    fun onDeletedExpiredTransaction(event: StoreAndForwardDeletedExpiredTransaction) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_DELETED_EXPIRED_TRANSACTION,
                JSONObject().put(KEY_SDK_VERSION, "2.38.2")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_RETENTION_PERIOD, event.retentionPeriod?.let(::formatRetentionPeriod)),
            )
        )
    }

    /**
     * Uses the same payload shape as the expired-deletion builder, including the seconds
     * conversion. Only the action name differs.
     */
    fun onDeletedTransaction(event: StoreAndForwardDeletedTransaction) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_DELETED_TRANSACTION,
                JSONObject().put(KEY_SDK_VERSION, "2.38.2")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_RETENTION_PERIOD, event.retentionPeriod?.let(::formatRetentionPeriod)),
            )
        )
    }

    /**
     * Combines purchase details with event.reason under the reason key. No reader information or
     * local transaction id is included.
     */
    fun onExceededLimit(event: StoreAndForwardExceededLimit) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_EXCEEDED_LIMIT,
                JSONObject().also {
                    it.putPurchaseInfo(event.transactionInfo)
                    it.put(KEY_SDK_VERSION, "2.38.2")
                    it.put(KEY_FAILURE_REASON, event.reason)
                },
            )
        )
    }

    /**
     * Has the same keys as the uploaded payload; only the action name tells the two apart.
     */
    fun onFailedForward(event: StoreAndForwardFailedForward) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_FAILED_FORWARD,
                JSONObject().put(KEY_SDK_VERSION, "2.38.2")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_FORWARD_ATTEMPTS, event.forwardAttempts),
            )
        )
    }

    /**
     * Sends only the SDK version key. The event object carries no field read here, so report does
     * not pass it in.
     */
    fun onObservedForwardResult() {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_OBSERVED_FORWARD_RESULT,
                JSONObject().put(KEY_SDK_VERSION, "2.38.2"),
            )
        )
    }

    /**
     * Sends both approval outcomes. event.sdkApproved goes under sdkApproved, and event.beApproved
     * goes under the isApproved key.
     */
    fun onProcessedByBackend(event: StoreAndForwardProcessedByBackend) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_PROCESSED_BY_BACKEND,
                JSONObject().put(KEY_SDK_VERSION, "2.38.2")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_BE_APPROVED, event.beApproved)
                    .put(KEY_SAF_FORWARD_ATTEMPTS, event.forwardAttempts),
            )
        )
    }

    /**
     * maxTotalAmount is written under totalAmount and maxTxAmount under transactionAmount. No
     * transaction identifiers are included.
     */
    fun onSetLimits(event: StoreAndForwardSetLimits) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_SET_LIMITS,
                JSONObject().put(KEY_SDK_VERSION, "2.38.2")
                    .put(KEY_SAF_MAX_TOTAL_AMOUNT_LIMIT, event.maxTotalAmount)
                    .put(KEY_SAF_MAX_TX_AMOUNT_LIMIT, event.maxTxAmount),
            )
        )
    }

    /**
     * Builds the fullest payload, with purchase, reader and running offline totals.
     * sdkDeclineReason shares the reason key, so a null value leaves it out. The offline total
     * goes under totalAmount, which is separate from the purchase's own amount key.
     */
    fun onStoredTransaction(event: StoreAndForwardStoredTransaction) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_STORED_TRANSACTION,
                JSONObject().also {
                    it.putPurchaseInfo(event.transactionInfo)
                    it.putCardReaderInfo(event.readerInfo)
                    it.put(KEY_SDK_VERSION, "2.38.2")
                    it.put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    it.put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    it.put(KEY_FAILURE_REASON, event.sdkDeclineReason)
                    it.put(KEY_SAF_TOTAL_OFFLINE_COUNT, event.totalOfflineCount)
                    it.put(KEY_SAF_TOTAL_OFFLINE_AMOUNT, event.totalOfflineAmount)
                },
            )
        )
    }

    /**
     * The cancelled branch unpacks the event and maps event.reason onto the failureReason
     * parameter. The observed-forward branch passes nothing. Every other branch hands the whole
     * event to its builder.
     */
    override fun report(event: StoreAndForwardAnalyticsReporter.Event) {
        when (event) {
            is StoreAndForwardCancelledBySDK -> onCancelledBySDK(event.transactionInfo, event.readerInfo, event.reason)
            is StoreAndForwardStoredTransaction -> onStoredTransaction(event)
            is StoreAndForwardUploadedTransaction -> onUploadedTransaction(event)
            is StoreAndForwardProcessedByBackend -> onProcessedByBackend(event)
            is StoreAndForwardDeletedTransaction -> onDeletedTransaction(event)
            is StoreAndForwardFailedForward -> onFailedForward(event)
            is StoreAndForwardExceededLimit -> onExceededLimit(event)
            is StoreAndForwardDeletedExpiredTransaction -> onDeletedExpiredTransaction(event)
            is StoreAndForwardObservedForwardResult -> onObservedForwardResult()
            is StoreAndForwardSetLimits -> onSetLimits(event)
        }
    }
}
