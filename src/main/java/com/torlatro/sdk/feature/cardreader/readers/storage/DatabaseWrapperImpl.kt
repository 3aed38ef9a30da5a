/*
 * Forwards each call to the database the lambda returns. The lambda is called again on every
 * operation, so the database is not opened until it is first used.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal class DatabaseWrapperImpl(private val database: () -> SQLiteDatabase) : DatabaseWrapper {
    /**
     * Returns the new row id, or -1 when SQLite fails to insert.
     */
    override fun insert(table: String, values: ContentValues): Long = database().insert(table, null, values)

    override fun update(table: String, values: ContentValues, where: String, args: Array<String>): Int =
        database().update(table, values, where, args)

    /**
     * groupBy, having and orderBy are null, so rows come back in no set order.
     */
    override fun query(table: String, projection: Array<String>, selection: String, args: Array<String>?): Cursor? =
        database().query(table, projection, selection, args, null, null, null)

    /**
     * A null where deletes every row of the table; the return value is the count of rows removed.
     */
    override fun delete(table: String, where: String?, args: Array<String>): Int = database().delete(table, where, args)
}
