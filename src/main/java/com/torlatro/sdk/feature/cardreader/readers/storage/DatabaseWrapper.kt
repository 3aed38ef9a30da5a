/*
 * Narrows SQLite to insert, update, query and delete on a named table; query's arguments default
 * to null for a selection with no placeholders.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import android.database.Cursor

/**
 * The table operations the reader storages run, on a database opened on first use.
 */
internal interface DatabaseWrapper {
    fun insert(table: String, values: ContentValues): Long
    fun update(table: String, values: ContentValues, where: String, args: Array<String>): Int
    fun query(table: String, projection: Array<String>, selection: String, args: Array<String>? = null): Cursor?
    fun delete(table: String, where: String?, args: Array<String>): Int
}
