/*
 * Groups the four sub-storages behind one interface, with a companion that remembers the most
 * recently created instance.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase

internal interface Storage {

    val encryptionKeys: EncryptionKeysStorage

    val readers: ReadersStorage

    val configuration: ConfigurationStorage

    val update: UpdateStorage

    interface Helper {
        fun onCreate(db: SQLiteDatabase)
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }

    companion object {
        /**
         * Volatile so an instance set by create on one thread is seen by others; each create call
         * replaces it.
         */
        @Volatile
        var storage: Storage? = null

        fun create(context: Context, password: String): Storage {
            return StorageImpl(context, password).also { storage = it }
        }
    }
}
