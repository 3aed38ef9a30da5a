/*
 * Holds the declined table's name, column names, query projection, column positions, id selection
 * and create statement, so that the storage code's queries and cursor reads agree.
 */
@file:JvmName("DeclinedOfflinePaymentStorageKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.store

/**
 * The declined payments' table. Its names are those of the approved payments' table, so they are
 * kept apart in this object.
 */
internal object DeclinedOfflinePaymentTable {
    /**
     * The column order here fixes the cursor positions and must stay in step with the COLUMN_INDEX
     * constants below.
     */
    internal val PROJECTION = arrayOf(
        COLUMN_TX_ID,
        COLUMN_TX_TIME,
        COLUMN_EXPIRY_TIME,
        COLUMN_DEFERRED_REQUEST,
        COLUMN_PAYMENT_SESSION_ID,
        COLUMN_FORWARD_ATTEMPTS,
    )

    internal const val TABLE_NAME = "offline_declined"
    internal const val COLUMN_TX_ID = "tx_id"
    internal const val COLUMN_TX_TIME = "tx_time"
    internal const val COLUMN_EXPIRY_TIME = "expiry_time"
    internal const val COLUMN_DEFERRED_REQUEST = "deferred_request"
    internal const val COLUMN_PAYMENT_SESSION_ID = "payment_session_id"
    internal const val COLUMN_FORWARD_ATTEMPTS = "forward_attempts"

    internal const val COLUMN_INDEX_TX_ID = 0
    internal const val COLUMN_INDEX_TX_TIME = 1
    internal const val COLUMN_INDEX_EXPIRY_TIME = 2
    internal const val COLUMN_INDEX_DEFERRED_REQUEST = 3
    internal const val COLUMN_INDEX_PAYMENT_SESSION_ID = 4
    internal const val COLUMN_INDEX_FORWARD_ATTEMPTS = 5

    /**
     * A parameterised filter on tx_id: the id is passed as a selection argument and never spliced
     * into the SQL.
     */
    internal const val SELECTION_BY_TX_ID = "$COLUMN_TX_ID = ?"

    /**
     * tx_id is UNIQUE ON CONFLICT REPLACE, so inserting a payment whose id already exists replaces
     * the old row instead of failing.
     */
    private const val CREATE_TABLE_QUERY =
        "CREATE TABLE $TABLE_NAME (\n" +
            "     $COLUMN_TX_ID TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n" +
            "     $COLUMN_TX_TIME NUMERIC NOT NULL,\n" +
            "     $COLUMN_EXPIRY_TIME NUMERIC NOT NULL,\n" +
            "     $COLUMN_DEFERRED_REQUEST TEXT NOT NULL,\n" +
            "     $COLUMN_PAYMENT_SESSION_ID TEXT NOT NULL,\n" +
            "     $COLUMN_FORWARD_ATTEMPTS INTEGER NOT NULL\n" +
            ")\n"
}
