/*
 * Mirrors the SQLiteDatabase delete, insert, query and update calls used by the storages.
 * bumpAttempts adds one to a counter column in the row matching a transaction id.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.ContentValues
import android.database.Cursor

internal interface OfflinePaymentDatabaseWrapper {
    fun delete(tableName: String, selection: String?, selectionArgs: Array<String>?): Int
    fun deleteAll(table: String): Int
    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    fun insert(table: String, values: ContentValues?): Long
    /**
     * Every argument after projection defaults to null. The caller owns the returned cursor and
     * must close it.
     */
    fun query(
        tableName: String,
        projection: Array<String>?,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        groupBy: String? = null,
        having: String? = null,
        orderBy: String? = null,
        limit: String? = null
    ): Cursor

    fun update(table: String, values: ContentValues?, whereClause: String?, whereArgs: Array<String>?): Int

    fun bumpAttempts(table: String, columnAttempts: String, columnTxId: String, txId: String)
}
