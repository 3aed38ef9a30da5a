/*
 * Bumping DB_VERSION makes SQLiteOpenHelper run onUpgrade on existing databases.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

internal const val DB_NAME = "readers-data.db"

internal const val DB_VERSION = 5
