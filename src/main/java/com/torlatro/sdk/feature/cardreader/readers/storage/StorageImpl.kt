/*
 * Opens the SQLite readers database and lazily builds each sub-storage on first access. Table
 * creation and upgrades are delegated to the readers storage, then the configuration storage.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class StorageImpl(private val context: Context, private val password: String)
    : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION), Storage {

    /**
     * Update storage is file-based and does not touch this database.
     */
    override val update by lazy { UpdateStorage.create(context) }

    /**
     * Passing ::getWritableDatabase rather than a database defers opening it until the wrapper
     * calls it.
     */
    override val readers by lazy { ReadersStorage.create(DatabaseWrapperImpl(::getWritableDatabase)) }

    override val configuration by lazy { ConfigurationStorage.create(DatabaseWrapperImpl(::getWritableDatabase)) }

    override val encryptionKeys: EncryptionKeysStorage by lazy { EncryptionKeysStorage.create(context, password) }

    override fun onCreate(db: SQLiteDatabase) {
        ReadersStorage.onCreate(db)
        ConfigurationStorage.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ReadersStorage.onUpgrade(db, oldVersion, newVersion)
        ConfigurationStorage.onUpgrade(db, oldVersion, newVersion)
    }
}
