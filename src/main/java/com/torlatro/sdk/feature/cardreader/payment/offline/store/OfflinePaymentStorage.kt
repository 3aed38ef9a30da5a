/*
 * Declares the storage contract for offline payments kept in the table named offline, with totals,
 * reads, deletes and a forward-attempt counter. Its companion both builds the
 * OfflinePaymentStorageImpl and acts as the database helper that creates and upgrades that table.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper

internal interface OfflinePaymentStorage {
    public val totalCount: Long
    public val totalAmount: Long
    public val totalCountUnattempted: Int

    public fun getAll(): List<StoredPayment>
    /**
     * Unlike getAll, this returns expired entries as StoredPaymentItem rather than StoredPayment.
     */
    public fun getAllExpired(currentTimeInMillis: Long): List<StoredPaymentItem>
    public fun getByTxId(txId: String): StoredPayment?
    public fun getStoredPaymentItems(): List<StoredPaymentItem>
    public fun firstOrNull(): StoredPaymentItem?
    public fun store(payment: StoredPayment)
    public fun delete(txId: String): Int
    public fun deleteAllExpired(currentTimeInMillis: Long): Int
    public fun deleteAll()
    public fun bumpForwardAttempts(txId: String)

    public companion object : OfflinePaymentDatabase.Helper {
        fun create(db: OfflinePaymentDatabaseWrapper): OfflinePaymentStorage =
            OfflinePaymentStorageImpl(db)

        // Creates the table from scratch; tx_id is UNIQUE ON CONFLICT REPLACE, so storing an
        // existing id overwrites that row.
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE offline (\n" +
                "     tx_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n" +
                "     user_id TEXT NOT NULL,\n" +
                "     payment_session_id TEXT NOT NULL,\n" +
                "     tx_references TEXT NOT NULL,\n" +
                "     tx_time NUMERIC NOT NULL,\n" +
                "     expiry_time NUMERIC NOT NULL,\n" +
                "     tx_amount NUMERIC NOT NULL,\n" +
                "     deferred_request TEXT NOT NULL,\n" +
                "     forward_attempts INTEGER NOT NULL,\n" +
                "     process_state INTEGER NOT NULL\n" +
                ")\n"
        )

        // Only databases older than version 2 are migrated: from version 1 the
        // offline_receipt_data column is dropped, and from version 2 or later nothing runs.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when {
                oldVersion < 2 -> {
                    // A failing drop is logged and swallowed, so the upgrade still completes.
                    try {
                        db.execSQL("ALTER TABLE offline DROP COLUMN offline_receipt_data")
                    } catch (e: Exception) {
                        Log.offlinePaymentStorage.e("Error when drop column offline_receipt_data", e)
                    }
                }
                else -> {
                    // Nothing to migrate.
                }
            }
        }
    }
}
