/*
 * Defines the names the reporter writes into analytics events: the shared domain, subdomain and
 * page, one action string per event, and the payload keys and values. The JvmName annotation fixes
 * the Java facade class name for these top-level constants.
 */
@file:JvmName("StoreAndForwardAnalyticsReporterKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.analytics

internal const val DOMAIN_PAYMENTS = "Payments"
internal const val SUBDOMAIN_SAF = "StoreAndForward"
internal const val PAGE_SAF = "StoreAndForward"

/**
 * Action names are the only part of an event's routing strings that differs between event types.
 */
internal const val ACTION_SAF_UPLOADED_TRANSACTION = "UploadedTransaction"
internal const val ACTION_SAF_CANCELLED_BY_SDK = "CancelledBySDK"
internal const val ACTION_SAF_DELETED_TRANSACTION = "DeletedTransaction"
internal const val ACTION_SAF_DELETED_EXPIRED_TRANSACTION = "DeletedExpiredTransaction"
internal const val ACTION_SAF_EXCEEDED_LIMIT = "ExceededLimit"
internal const val ACTION_SAF_FAILED_FORWARD = "FailedForward"
internal const val ACTION_SAF_OBSERVED_FORWARD_RESULT = "ObservedForwardResult"
internal const val ACTION_SAF_PROCESSED_BY_BACKEND = "ProcessedByBackend"
internal const val ACTION_SAF_SET_LIMITS = "SetLimits"
internal const val ACTION_SAF_STORED_TRANSACTION = "StoredTransaction"

/**
 * Payload keys are the field names in the JSON sent with each dispatch.
 */
internal const val KEY_SAF_LOCAL_TRANSACTION_ID = "localTransactionId"
private const val KEY_SAF_SESSION_ID = "sessionId"
internal const val KEY_SAF_SDK_APPROVED = "sdkApproved"
internal const val KEY_SAF_BE_APPROVED = "isApproved"
internal const val KEY_SAF_FORWARD_ATTEMPTS = "attempts"
private const val KEY_SAF_DURATION = "duration"
internal const val KEY_SAF_PROCESSING_MODE = "processingMode"
/**
 * Resolves to the same string as KEY_SAF_TOTAL_OFFLINE_AMOUNT. In the reporter, the limits event
 * and the stored-transaction event each use it in their own payload.
 */
internal const val KEY_SAF_MAX_TOTAL_AMOUNT_LIMIT = "totalAmount"
internal const val KEY_SAF_MAX_TX_AMOUNT_LIMIT = "transactionAmount"
internal const val KEY_SAF_TOTAL_OFFLINE_COUNT = "totalCount"
internal const val KEY_SAF_TOTAL_OFFLINE_AMOUNT = "totalAmount"
internal const val KEY_SAF_RETENTION_PERIOD = "retentionPeriod"

internal const val KEY_READER_IDENTIFIER = "readerType"
internal const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
internal const val KEY_READER_SERIAL_NUMBER = "serialNumber"

internal const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
internal const val KEY_PAYMENT_REFERENCE = "reference"
internal const val KEY_PAYMENT_AMOUNT = "amount"

/**
 * Shared by the cancelled, exceeded-limit and stored-transaction payloads for their different
 * reason values.
 */
internal const val KEY_FAILURE_REASON = "reason"

/**
 * These exceed-reason strings are candidate values for the reason key of an exceeded-limit event.
 */
internal const val VALUE_SAF_EXCEED_REASON_TOTAL_AMOUNT = "TotalAmount"
internal const val VALUE_SAF_EXCEED_REASON_TOTAL_COUNT = "TotalCount"
internal const val VALUE_SAF_EXCEED_REASON_MAX_AMOUNT = "MaxAmount"

/**
 * Every payload the reporter builds carries this key.
 */
internal const val KEY_SDK_VERSION = "sdkVersionV2"
