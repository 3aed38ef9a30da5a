/*
 * Names the offline payment table and its columns, gives a positional index for each column, and
 * fixes the column order that every read uses. The COLUMN_INDEX values must equal each column's
 * place in PROJECTION, because the storage mappers read cursors by position only.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.commons.util.Log

internal const val TABLE_NAME = "offline"
/**
 * The tx_id column name is written out here, so it must stay equal to COLUMN_TX_ID.
 */
internal const val SELECTION_BY_TX_ID = "tx_id = ?"

internal const val COLUMN_TX_ID = "tx_id"
internal const val COLUMN_USER_ID = "user_id"
internal const val COLUMN_PAYMENT_SESSION_ID = "payment_session_id"
internal const val COLUMN_REFERENCES = "tx_references"
internal const val COLUMN_TX_TIME = "tx_time"
internal const val COLUMN_EXPIRY_TIME = "expiry_time"
internal const val COLUMN_TX_AMOUNT = "tx_amount"
internal const val COLUMN_DEFERRED_REQUEST = "deferred_request"
internal const val COLUMN_FORWARD_ATTEMPTS = "forward_attempts"
internal const val COLUMN_PROCESS_STATE = "process_state"
private const val COLUMN_OFFLINE_RECEIPT_DATA = "offline_receipt_data"

internal const val COLUMN_INDEX_TX_ID = 0
internal const val COLUMN_INDEX_USER_ID = 1
internal const val COLUMN_INDEX_PAYMENT_SESSION_ID = 2
internal const val COLUMN_INDEX_REFERENCES = 3
internal const val COLUMN_INDEX_TX_TIME = 4
internal const val COLUMN_INDEX_EXPIRY_TIME = 5
internal const val COLUMN_INDEX_TX_AMOUNT = 6
internal const val COLUMN_INDEX_DEFERRED_REQUEST = 7
internal const val COLUMN_INDEX_FORWARD_ATTEMPTS = 8
internal const val COLUMN_INDEX_PROCESS_STATE = 9

/**
 * Every column is NOT NULL, and tx_id is UNIQUE ON CONFLICT REPLACE, so inserting an existing
 * tx_id replaces the old row instead of failing.
 */
private const val CREATE_TABLE_QUERY = "CREATE TABLE offline (\n     tx_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n     user_id TEXT NOT NULL,\n     payment_session_id TEXT NOT NULL,\n     tx_references TEXT NOT NULL,\n     tx_time NUMERIC NOT NULL,\n     expiry_time NUMERIC NOT NULL,\n     tx_amount NUMERIC NOT NULL,\n     deferred_request TEXT NOT NULL,\n     forward_attempts INTEGER NOT NULL,\n     process_state INTEGER NOT NULL\n)\n"

/**
 * The logger is built on first access and reused after that.
 */
val Log.Companion.offlinePaymentStorage: Log by lazy { Log["OfflinePaymentStorage"] }

/**
 * Reordering this array shifts every COLUMN_INDEX lookup.
 */
internal val PROJECTION = arrayOf(
    COLUMN_TX_ID,
    COLUMN_USER_ID,
    COLUMN_PAYMENT_SESSION_ID,
    COLUMN_REFERENCES,
    COLUMN_TX_TIME,
    COLUMN_EXPIRY_TIME,
    COLUMN_TX_AMOUNT,
    COLUMN_DEFERRED_REQUEST,
    COLUMN_FORWARD_ATTEMPTS,
    COLUMN_PROCESS_STATE
)
