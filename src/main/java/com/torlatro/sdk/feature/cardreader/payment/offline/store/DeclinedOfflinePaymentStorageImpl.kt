/*
 * Keeps declined offline payments in one SQLite table reached through the database wrapper, using
 * the table name, selections and column positions from DeclinedOfflinePaymentTable. Writes turn a
 * StoredDeclinedPayment into ContentValues. Reads run a query, walk the returned cursor row by row
 * and map each row back through the private Cursor extensions. The expiry-based read and delete
 * use the same strict comparison, so for the same time value both act on the same rows.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.PROJECTION
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.TABLE_NAME
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_TX_ID
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_TX_TIME
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_EXPIRY_TIME
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_DEFERRED_REQUEST
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_PAYMENT_SESSION_ID
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_FORWARD_ATTEMPTS
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_INDEX_TX_ID
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_INDEX_TX_TIME
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_INDEX_EXPIRY_TIME
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_INDEX_DEFERRED_REQUEST
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_INDEX_PAYMENT_SESSION_ID
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.COLUMN_INDEX_FORWARD_ATTEMPTS
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentTable.SELECTION_BY_TX_ID
import android.content.ContentValues
import android.database.Cursor
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper
import java.util.UUID

internal class DeclinedOfflinePaymentStorageImpl(private val db: OfflinePaymentDatabaseWrapper) :
    DeclinedOfflinePaymentStorage {
    /**
     * Writes all six columns in one insert and returns whatever the wrapper's insert returns.
     */
    override fun store(payment: StoredDeclinedPayment) = db.insert(
        TABLE_NAME,
        ContentValues().apply {
            put(COLUMN_TX_ID, payment.localTransactionId)
            put(COLUMN_TX_TIME, payment.localTransactionTime)
            put(COLUMN_EXPIRY_TIME, payment.expiryTime)
            put(COLUMN_DEFERRED_REQUEST, payment.deferredRequest)
            // The session id is stored in its text form and parsed back with UUID.fromString when
            // a row is read.
            put(COLUMN_PAYMENT_SESSION_ID, payment.paymentSessionId.toString())
            put(COLUMN_FORWARD_ATTEMPTS, payment.forwardAttempts)
        },
    )

    /**
     * A null cursor from the wrapper gives an empty list through orEmpty, not null.
     */
    override fun getAll(): List<StoredDeclinedPayment> = db.query(
        TABLE_NAME,
        projection = PROJECTION,
        selection = null,
    )?.use { cursor ->
        generateSequence {
            // Each step yields the same cursor moved on by one row, so map must read the row
            // before the next step moves it; toList finishes the walk inside use, before the
            // cursor is closed.
            return@generateSequence when (cursor.moveToNext()) {
                true -> cursor
                else -> null
            }
        }.map { it.toStoredDeclinedPayment() }.toList()
    }.orEmpty()

    /**
     * Returns only rows whose expiry is strictly below the given time: with currentTimeInMillis
     * 1000, a row expiring at 999 is returned and one expiring at 1000 is not.
     */
    override fun getAllExpired(currentTimeInMillis: Long): List<StoredDeclinedPayment> = db.query(
        TABLE_NAME,
        projection = PROJECTION,
        selection = "$COLUMN_EXPIRY_TIME < ?",
        selectionArgs = arrayOf(currentTimeInMillis.toString())
    )?.use { cursor ->
        generateSequence {
            return@generateSequence when (cursor.moveToNext()) {
                true -> cursor
                else -> null
            }
        }.map { it.toStoredDeclinedPayment() }.toList()
    }.orEmpty()

    /**
     * Reads only the first matching row and returns null when no row matches or the query gives no
     * cursor.
     */
    override fun getByTxId(txId: String): StoredDeclinedPayment? = db.query(
        TABLE_NAME,
        projection = PROJECTION,
        selection = SELECTION_BY_TX_ID,
        selectionArgs = arrayOf(txId)
    )?.use { cursor ->
        when (cursor.moveToFirst()) {
            true -> cursor.toStoredDeclinedPayment()
            false -> null
        }
    }

    /**
     * Returns the same rows as getAll, but each is mapped to the smaller StoredPaymentItem, which
     * has no expiry or deferred request.
     */
    override fun getStoredPaymentItems(): List<StoredPaymentItem> = db.query(
        TABLE_NAME,
        projection = PROJECTION,
        selection = null,
    )?.use { cursor ->
        generateSequence {
            return@generateSequence when (cursor.moveToNext()) {
                true -> cursor
                else -> null
            }
        }.map { it.toStoredPaymentItem() }.toList()
    }.orEmpty()

    /**
     * Returns the count that the wrapper reports for rows matching the id.
     */
    override fun delete(txId: String): Int =
        db.delete(TABLE_NAME, SELECTION_BY_TX_ID, arrayOf(txId))

    override fun deleteAll() = db.deleteAll(TABLE_NAME)

    /**
     * Uses the same strict condition as getAllExpired, so calling both with one time value targets
     * the same rows.
     */
    override fun deleteAllExpired(currentTimeInMillis: Long): Int =
        db.delete(TABLE_NAME, "$COLUMN_EXPIRY_TIME < ?", arrayOf(currentTimeInMillis.toString()))

    /**
     * Hands the increment of the forward_attempts counter for the row with this id to the wrapper.
     */
    override fun bumpForwardAttempts(txId: String) =
        db.bumpAttempts(TABLE_NAME, COLUMN_FORWARD_ATTEMPTS, COLUMN_TX_ID, txId)

    /**
     * Reads columns by fixed position, so the query must use PROJECTION, whose order matches the
     * COLUMN_INDEX constants; a malformed session id makes UUID.fromString throw.
     */
    private fun Cursor.toStoredDeclinedPayment(): StoredDeclinedPayment =
        StoredDeclinedPayment(
            localTransactionId = getString(COLUMN_INDEX_TX_ID),
            localTransactionTime = getLong(COLUMN_INDEX_TX_TIME),
            expiryTime = getLong(COLUMN_INDEX_EXPIRY_TIME),
            deferredRequest = getString(COLUMN_INDEX_DEFERRED_REQUEST),
            paymentSessionId = UUID.fromString(getString(COLUMN_INDEX_PAYMENT_SESSION_ID)),
            forwardAttempts = getInt(COLUMN_INDEX_FORWARD_ATTEMPTS),
        )

    private fun Cursor.toStoredPaymentItem(): StoredPaymentItem =
        StoredPaymentItem(
            localTransactionId = getString(COLUMN_INDEX_TX_ID),
            paymentSessionId = UUID.fromString(getString(COLUMN_INDEX_PAYMENT_SESSION_ID)),
            localTransactionTime = getLong(COLUMN_INDEX_TX_TIME),
            attempts = getInt(COLUMN_INDEX_FORWARD_ATTEMPTS),
        )
}
