/*
 * Keeps offline card payments in a database table through OfflinePaymentDatabaseWrapper: store
 * writes one row per payment, and the queries read rows back as StoredPayment or the smaller
 * StoredPaymentItem. The mappers read columns by fixed position, so every read passes PROJECTION,
 * whose order matches the COLUMN_INDEX constants. The forward-attempts column drives forwarding:
 * firstOrNull picks the oldest row still at zero, and bumpForwardAttempts acts on a row by tx_id.
 * Each cursor is closed by use after it is read.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import android.content.ContentValues
import android.database.Cursor

import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper

import java.util.UUID

internal class OfflinePaymentStorageImpl(private val db: OfflinePaymentDatabaseWrapper) : OfflinePaymentStorage {

    /**
     * Returns the oldest row not yet attempted. With rows at tx_time 100 and 200 that have zero
     * attempts, and one at 50 with one attempt, the row at 100 is returned. A null cursor or no
     * match gives null.
     */
    override fun firstOrNull(): StoredPaymentItem? {
        return db.query(
            tableName = TABLE_NAME,
            projection = PROJECTION,
            selection = "$COLUMN_FORWARD_ATTEMPTS = 0",
            orderBy = "$COLUMN_TX_TIME ASC",
            limit = "1"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.toStoredPaymentItem()
            } else {
                null
            }
        }
    }

    override val totalCount: Long
        get() {
        // Counts every row, attempted or not; a null cursor or no result row gives 0.
        return db.query(TABLE_NAME, arrayOf("count(*)"))?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        } ?: 0L
    }

    override val totalCountUnattempted: Int
        get() {
        // Counts only rows not yet forwarded, using the same filter as firstOrNull.
        return db.query(
            tableName = TABLE_NAME,
            projection = arrayOf("count(*)"),
            selection = "$COLUMN_FORWARD_ATTEMPTS = 0"
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } ?: 0
    }

    override val totalAmount: Long
        get() {
        // Sums tx_amount over all rows, whatever their attempts or expiry.
        return db.query(TABLE_NAME, arrayOf("SUM($COLUMN_TX_AMOUNT)"))
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            } ?: 0L
    }

    override fun bumpForwardAttempts(txId: String) {
        // Passes the counter column and the key column, so the wrapper acts on the counter of the
        // row whose tx_id equals txId.
        db.bumpAttempts(TABLE_NAME, COLUMN_FORWARD_ATTEMPTS, COLUMN_TX_ID, txId)
    }

    override fun store(payment: StoredPayment) {
        db.insert(
            TABLE_NAME,
            ContentValues().apply {
                put(COLUMN_TX_ID, payment.localTransactionId)
                put(COLUMN_USER_ID, payment.userId)
                // The UUID is kept as text and parsed back with UUID.fromString in both mappers.
                put(COLUMN_PAYMENT_SESSION_ID, payment.paymentSessionId.toString())
                put(COLUMN_REFERENCES, payment.references)
                put(COLUMN_TX_TIME, payment.localTransactionTime)
                put(COLUMN_EXPIRY_TIME, payment.expiryTime)
                put(COLUMN_TX_AMOUNT, payment.amount)
                put(COLUMN_DEFERRED_REQUEST, payment.deferredRequest)
                // A row stored with zero attempts becomes eligible for firstOrNull and
                // totalCountUnattempted.
                put(COLUMN_FORWARD_ATTEMPTS, payment.forwardAttempts)
                put(COLUMN_PROCESS_STATE, payment.processState)
            }
        )
    }

    override fun delete(txId: String): Int {
        return db.delete(TABLE_NAME, SELECTION_BY_TX_ID, arrayOf(txId))
    }

    override fun deleteAll() {
        db.deleteAll(TABLE_NAME)
    }

    override fun getStoredPaymentItems(): List<StoredPaymentItem> {
        return db.query(TABLE_NAME, PROJECTION, null)?.use { cursor ->
            generateSequence {
                if (cursor.moveToNext()) cursor else null
            }.map { it.toStoredPaymentItem() }.toList()
        } ?: emptyList()
    }

    override fun getByTxId(txId: String): StoredPayment? = db.query(
        tableName = TABLE_NAME,
        projection = PROJECTION,
        selection = SELECTION_BY_TX_ID,
        selectionArgs = arrayOf(txId)
    )?.use {
        if (it.moveToFirst()) it.toStoredPayment() else null
    }

    override fun getAll(): List<StoredPayment> {
        return db.query(
            tableName = TABLE_NAME,
            projection = PROJECTION,
            selection = null
        )?.use { cursor ->
            generateSequence {
                if (cursor.moveToNext()) cursor else null
            }.map { it.toStoredPayment() }.toList()
        } ?: emptyList()
    }

    override fun deleteAllExpired(currentTimeInMillis: Long): Int {
        val time = currentTimeInMillis.toString()
        // The comparison is strict less-than: with currentTimeInMillis 1000, a row expiring at 999
        // is deleted and a row expiring at 1000 stays.
        return db.delete(
            tableName = TABLE_NAME,
            selection = "$COLUMN_EXPIRY_TIME < ?",
            selectionArgs = arrayOf(time)
        )
    }

    override fun getAllExpired(currentTimeInMillis: Long): List<StoredPaymentItem> {
        val time = currentTimeInMillis.toString()
        // Uses the same filter as deleteAllExpired, so it lists the rows that deleteAllExpired
        // with the same time would remove.
        return db.query(
            tableName = TABLE_NAME,
            projection = PROJECTION,
            selection = "$COLUMN_EXPIRY_TIME < ?",
            selectionArgs = arrayOf(time)
        )?.use { cursor ->
            generateSequence {
                if (cursor.moveToNext()) cursor else null
            }.map { it.toStoredPaymentItem() }.toList()
        } ?: emptyList()

    }

    /**
     * Assumes the cursor was opened with PROJECTION. UUID.fromString throws
     * IllegalArgumentException if the stored session id is not a UUID string.
     */
    private fun Cursor.toStoredPayment(): StoredPayment {
        return StoredPayment(
            getString(COLUMN_INDEX_TX_ID),
            getString(COLUMN_INDEX_USER_ID),
            UUID.fromString(getString(COLUMN_INDEX_PAYMENT_SESSION_ID)),
            getString(COLUMN_INDEX_REFERENCES),
            getLong(COLUMN_INDEX_TX_TIME),
            getLong(COLUMN_INDEX_EXPIRY_TIME),
            getLong(COLUMN_INDEX_TX_AMOUNT),
            getString(COLUMN_INDEX_DEFERRED_REQUEST),
            getInt(COLUMN_INDEX_FORWARD_ATTEMPTS),
            getInt(COLUMN_INDEX_PROCESS_STATE)
        )
    }

    private fun Cursor.toStoredPaymentItem(): StoredPaymentItem {
        return StoredPaymentItem(
            getString(COLUMN_INDEX_TX_ID),
            UUID.fromString(getString(COLUMN_INDEX_PAYMENT_SESSION_ID)),
            getLong(COLUMN_INDEX_TX_TIME),
            getInt(COLUMN_INDEX_FORWARD_ATTEMPTS)
        )
    }

}
