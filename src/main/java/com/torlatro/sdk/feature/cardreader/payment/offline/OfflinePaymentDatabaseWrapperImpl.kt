/*
 * Forwards each call to the SQLiteDatabase returned by db(), invoking the provider on every call
 * instead of holding the database itself.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal class OfflinePaymentDatabaseWrapperImpl(val db: () -> SQLiteDatabase) : OfflinePaymentDatabaseWrapper {

    override fun bumpAttempts(table: String, columnAttempts: String, columnTxId: String, txId: String) {

        // The increment happens inside SQL, so reading and writing are one statement; for example,
        // attempts goes from 2 to 3. If no row matches txId, nothing changes and no error is
        // raised.
        val sql = "UPDATE $table SET $columnAttempts = $columnAttempts + 1 " +
                  "WHERE $columnTxId = ?"
        // use closes the compiled statement even if execute throws.
        db().compileStatement(sql).use { st ->
            st.bindString(1, txId); st.execute()
        }
    }

    override fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = db().delete(table, whereClause, whereArgs)

    /**
     * A null where clause deletes every row and returns how many were removed.
     */
    override fun deleteAll(table: String): Int = db().delete(table, null, null)

    /**
     * The nullColumnHack argument is null, so empty ContentValues make the insert fail and return
     * -1.
     */
    override fun insert(table: String, values: ContentValues?): Long = db().insert(table, null, values)

    override fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): Cursor = db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)

    override fun update(table: String, values: ContentValues?, whereClause: String?, whereArgs: Array<String>?): Int =
        db().update(table, values, whereClause, whereArgs)
}
