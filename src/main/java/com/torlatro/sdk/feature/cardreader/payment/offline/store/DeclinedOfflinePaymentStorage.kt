/*
 * Declares storage for declined offline payments, whose companion supplies the SQLite schema hook
 * for the payment database and a factory for the implementation. Each row is keyed by transaction
 * id, carries an expiry time, and counts forwarding attempts.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import android.database.sqlite.SQLiteDatabase

import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabaseWrapper

/**
 * Stores and allows retrieval of declined offline transactions, tracking how often each was attempted to be forwarded.
 */
internal interface DeclinedOfflinePaymentStorage {
    fun store(payment: StoredDeclinedPayment): Long

    fun getStoredPaymentItems() : List<StoredPaymentItem>

    fun getByTxId(txId: String) : StoredDeclinedPayment?

    fun getAll() : List<StoredDeclinedPayment>

    fun getAllExpired(currentTimeInMillis: Long) : List<StoredDeclinedPayment>

    fun deleteAllExpired(currentTimeInMillis: Long) : Int

    fun delete(txId: String) : Int

    fun deleteAll(): Int

    fun bumpForwardAttempts(txId: String)

    companion object : OfflinePaymentDatabase.Helper {
        override fun onCreate(db: SQLiteDatabase) {
            // UNIQUE ON CONFLICT REPLACE on tx_id makes inserting a payment with an existing id
            // replace the old row instead of failing.
            db.execSQL("""CREATE TABLE offline_declined (
     tx_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,
     tx_time NUMERIC NOT NULL,
     expiry_time NUMERIC NOT NULL,
     deferred_request TEXT NOT NULL,
     payment_session_id TEXT NOT NULL,
     forward_attempts INTEGER NOT NULL
)
""")
        }

        // No migration runs, so a version change leaves this table as first created.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // noop
        }

        fun create(db: OfflinePaymentDatabaseWrapper): DeclinedOfflinePaymentStorage =
            DeclinedOfflinePaymentStorageImpl(db)
    }
}
