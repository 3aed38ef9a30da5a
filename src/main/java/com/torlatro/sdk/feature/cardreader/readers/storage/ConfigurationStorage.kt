/*
 * Declares storage of one reader configuration per tag, matched on user id, user info hash and API
 * level. The companion builds the SQLite-backed implementation and also acts as the schema helper
 * that creates and migrates the configuration table.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

internal interface ConfigurationStorage {

    fun store(
        tag: String,
        userId: String,
        userInoHash: String,
        apiLevel: Int,
        configuration: ReaderConfiguration
    )

    /**
     * Returns null when no stored row matches all four values.
     */
    fun get(
        tag: String,
        userId: String,
        userInfoHash: String,
        apiLevel: Int
    ): ReaderConfiguration?

    fun clear()

    companion object : Storage.Helper {
        fun create(
            db: DatabaseWrapper
        ): ConfigurationStorage = ConfigurationStorageImpl(db)

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_QUERY)
        }

        // Old version 2 drops and recreates the table, losing stored rows; old version 4 only adds
        // the store-and-forward column with the same -1 default as the create statement.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 3) {
                // Tables older than version 3 are recreated from scratch
                db.execSQL("DROP TABLE $TABLE_NAME")
                db.execSQL(CREATE_TABLE_QUERY)
                // The fresh table already has every column, so the later ALTER must not run.
                return
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_STORE_AND_FORWARD NUMERIC DEFAULT -1")
            }
        }
    }
}
