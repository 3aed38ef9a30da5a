/*
 * Opens "offline-payment.db" at schema version 2 through SQLiteOpenHelper. Each storage is built
 * lazily on first access and given a wrapper holding the ::getWritableDatabase reference, so the
 * file is opened only when a storage operation runs. Schema creation and upgrades are delegated to
 * each storage, approved payments first.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflinePaymentStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.OfflinePaymentStorage

internal class OfflinePaymentDatabaseImpl(context: Context) : SQLiteOpenHelper(context, "offline-payment.db", null, 2), OfflinePaymentDatabase {

    /**
     * Each wrapper call invokes getWritableDatabase, which SQLiteOpenHelper keeps open and reuses
     * after the first call.
     */
    override val offlinePaymentStorage by lazy { OfflinePaymentStorage.create(OfflinePaymentDatabaseWrapperImpl(::getWritableDatabase)) }
    override val declinedOfflinePaymentStorage by lazy { DeclinedOfflinePaymentStorage.create(OfflinePaymentDatabaseWrapperImpl(::getWritableDatabase)) }


    override fun onCreate(db: SQLiteDatabase) {
        OfflinePaymentStorage.onCreate(db)
        DeclinedOfflinePaymentStorage.onCreate(db)
    }

    /**
     * Each storage receives both versions and must migrate its own tables, for example from 1 to
     * 2.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        OfflinePaymentStorage.onUpgrade(db, oldVersion, newVersion)
        DeclinedOfflinePaymentStorage.onUpgrade(db, oldVersion, newVersion)
    }
}
