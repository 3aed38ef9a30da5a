/*
 * Stores paired readers in one SQLite table keyed by tag. query lists the readers, replace writes
 * one, disable takes a tag and answers with a Boolean, and the companion creates the table.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo

/**
 * The paired readers, each under its tag.
 */
internal interface ReadersStorage {
    fun query(): List<Pair<String, CardReaderInfo>>
    fun replace(tag: String, info: CardReaderInfo)
    fun disable(tag: String): Boolean

    companion object : Storage.Helper {
        /**
         * The columns query reads, in the order it reads them.
         */
        val PROJECTION = arrayOf(
            "tag", "name", "model", "color", "serial", "pa_version_code", "pa_version_name",
            "fw_version", "ble_version", "hw_capabilities", "dukpt_ksn_size"
        )

        /**
         * ON CONFLICT REPLACE makes an insert with a known tag delete the old row first, so there
         * is one row per tag; the removed column is not read by PROJECTION.
         */
        private const val CREATE_TABLE_QUERY = """CREATE TABLE readers (
     tag TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,
     name TEXT NOT NULL,
     removed NUMERIC NOT NULL DEFAULT 0,
     model NUMERIC NOT NULL,
     color NUMERIC NOT NULL,
     serial TEXT NOT NULL,
     pa_version_code NUMERIC NOT NULL,
     pa_version_name TEXT NOT NULL,
     fw_version TEXT NOT NULL,
     ble_version TEXT,
     hw_capabilities NUMERIC NOT NULL,
     dukpt_ksn_size NUMERIC NOT NULL DEFAULT 0
)
"""

        fun create(db: DatabaseWrapper): ReadersStorage = ReadersStorageImpl(db)

        /**
         * The statement throws if a readers table already exists, since it has no IF NOT EXISTS.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_QUERY)
        }

        /**
         * The readers table keeps the form it was created with.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
