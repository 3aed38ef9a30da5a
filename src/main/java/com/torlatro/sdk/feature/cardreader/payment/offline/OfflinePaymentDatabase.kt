/*
 * Exposes storage for approved and for declined offline payments. Helper mirrors the
 * SQLiteOpenHelper schema callbacks, and create returns the SQLite-backed implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.OfflinePaymentStorage

internal interface OfflinePaymentDatabase {

    val offlinePaymentStorage: OfflinePaymentStorage

    val declinedOfflinePaymentStorage: DeclinedOfflinePaymentStorage

    companion object {

        fun create(context: Context): OfflinePaymentDatabase = OfflinePaymentDatabaseImpl(context)
    }

    /**
     * These signatures match SQLiteOpenHelper's onCreate and onUpgrade, which pass in the open
     * database and both schema versions.
     */
    interface Helper {
        fun onCreate(db: SQLiteDatabase)
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }
}

private const val DB_NAME = "offline-payment.db"
private const val DB_VERSION = 2
