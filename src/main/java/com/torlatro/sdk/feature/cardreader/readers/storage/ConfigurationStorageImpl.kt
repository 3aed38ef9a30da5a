/*
 * Saves and restores ReaderConfiguration rows through DatabaseWrapper. store writes one row per
 * tag, and the tag's UNIQUE ON CONFLICT REPLACE constraint makes a second store for the same tag
 * replace the first. get filters on tag, user id and API level in SQL, then compares the user info
 * hash in code. Enum-like settings travel as ints and the commands as a blob, each turned back by
 * its deserialize function on read.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.configuration.readerConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import java.io.IOException

internal class ConfigurationStorageImpl(private val db: DatabaseWrapper) : ConfigurationStorage {

    override fun store(
        tag: String,
        userId: String,
        userInoHash: String,
        apiLevel: Int,
        configuration: ReaderConfiguration
    ) {
        db.insert(
            TABLE_NAME,
            ContentValues().apply {
                put(COLUMN_TAG, tag)
                put(COLUMN_USER_ID, userId)
                put(COLUMN_USER_INFO_HASH, userInoHash)
                // Stored as a number, while get passes it as text; SQLite applies the column's
                // numeric affinity when comparing, so "5" matches 5.
                put(COLUMN_PLANET_API_LEVEL, apiLevel)
                put(COLUMN_UPDATE_TIME, configuration.timestamp)
                put(COLUMN_SOFTWARE_VERSION, configuration.softwareVersion)
                put(COLUMN_FIRMWARE_VERSION, configuration.firmwareVersion)
                put(COLUMN_PIN_BY_PASS, configuration.pinByPassSupport.serialize())
                put(COLUMN_SOFTWARE_UPDATE, configuration.softwareUpdate.serialize())
                put(COLUMN_COMMANDS, configuration.serializeCommands())
                put(COLUMN_STORE_AND_FORWARD, configuration.storeAndForwardSupport.serialize())
            }
        )
    }

    /**
     * Selection arguments follow the placeholder order tag, user id, API level; use closes the
     * cursor, and a null cursor gives null.
     */
    override fun get(tag: String, userId: String, userInfoHash: String, apiLevel: Int): ReaderConfiguration? =
        db.query(TABLE_NAME, PROJECTION, SELECTION_VALID_CONFIGURATION, arrayOf(tag, userId, apiLevel.toString()))
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Column indexes are positions in PROJECTION, not in the table definition.
                    val restoredUserInfoHash = cursor.getString(COLUMN_INDEX_USER_INFO_HASH)

                    // Comparing here rather than in SQL lets a mismatch be logged with both
                    // hashes.
                    if (restoredUserInfoHash == userInfoHash) {
                        try {
                            // Any IOException from building the configuration or decoding a field
                            // turns into a logged null result instead of a thrown error.
                            ReaderConfiguration.create(
                                timestamp = cursor.getLong(COLUMN_INDEX_UPDATE_TIME),
                                softwareVersion = cursor.getString(COLUMN_INDEX_SOFTWARE_VERSION),
                                firmwareVersion = cursor.getString(COLUMN_INDEX_FIRMWARE_VERSION),
                                pinByPassSupport = PinByPassSupported.deserialize(cursor.getInt(COLUMN_INDEX_PIN_BY_PASS)),
                                softwareUpdate = ReaderSoftwareUpdate.deserialize(cursor.getInt(COLUMN_INDEX_SOFTWARE_UPDATE)),
                                namedCommands = cursor.getBlob(COLUMN_INDEX_COMMANDS),
                                storeAndForwardSupport = StoreAndForwardSupported.deserialize(cursor.getInt(COLUMN_INDEX_STORE_AND_FORWARD))
                            )
                        } catch (x: IOException) {
                            Log.readerConfigurator.e("Can't restore previous configuration for $tag", x)
                            null
                        }
                    } else {
                        Log.readerConfigurator.w("User info hash changed. $restoredUserInfoHash != $userInfoHash")
                        null
                    }
                } else {
                    null
                }
            }

    override fun clear() {
        // A null where clause deletes every row.
        db.delete(TABLE_NAME, null, emptyArray())
    }
}
