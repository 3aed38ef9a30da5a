/*
 * Provides a lazily created logger for forward-payment logging, plus private tuning values and
 * JSON field names tied to the deferred-transaction endpoint.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import com.torlatro.sdk.commons.util.Log

/**
 * The lazy delegate builds the logger on first access and reuses that one instance afterwards.
 */
internal val Log.Companion.forwardPayments by lazy { Log["ForwardManager"] }

/**
 * These constants are private, so only code in this same file can read them.
 */
private const val FORWARD_QUEUE_READINESS_TIMEOUT_SEC = 1000L

private const val FORWARD_RESULT_FLOW_MAX_REPLAY = 100

private const val DEFERRED_REQUEST_CONCURRENCY = 10

private const val DEFERRED_ENDPOINT = "datecs/deferred"

private const val DEFERRED_JSON_KEY_LOCAL_TRANSACTION_ID = "localTransactionId"

private const val DEFERRED_JSON_KEY_TRANSACTION_ID = "transactionId"
private const val DEFERRED_JSON_KEY_REFERENCE_NUMBER = "referenceNumber"
private const val DEFERRED_JSON_KEY_ENTRY_MODE = "entryMode"
private const val DEFERRED_JSON_KEY_CARD_TYPE = "cardType"
private const val DEFERRED_JSON_KEY_AUTHORIZATION_CODE = "authorizationCode"
private const val DEFERRED_JSON_KEY_APPROVED = "approved"

private const val DEFERRED_JSON_KEY_AMOUNT = "amount"
private const val DEFERRED_JSON_KEY_MASKED_PAN = "maskedPan"
private const val DEFERRED_JSON_KEY_APPLICATION_NAME = "applicationName"
private const val DEFERRED_JSON_KEY_AID = "AID"
private const val DEFERRED_JSON_KEY_CVM = "cvm"
private const val DEFERRED_JSON_KEY_TVR = "TVR"
private const val DEFERRED_JSON_KEY_TSI = "TSI"
