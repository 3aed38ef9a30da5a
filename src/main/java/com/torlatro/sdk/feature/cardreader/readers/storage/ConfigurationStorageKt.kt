/*
 * Names the configuration table, its columns, the lookup selection, the create statement and the
 * read projection used by the configuration storage classes.
 */
@file:JvmName("ConfigurationStorageKt")

package com.torlatro.sdk.feature.cardreader.readers.storage

internal const val TABLE_NAME = "configuration"

internal const val COLUMN_TAG = "tag"

internal const val COLUMN_USER_ID = "user_id"

internal const val COLUMN_USER_INFO_HASH = "user_info_hash"

internal const val COLUMN_PLANET_API_LEVEL = "planet_api_level"

internal const val COLUMN_UPDATE_TIME = "update_time"

internal const val COLUMN_SOFTWARE_VERSION = "software_version"

internal const val COLUMN_FIRMWARE_VERSION = "firmware_version"

internal const val COLUMN_PIN_BY_PASS = "pin_by_pass"

internal const val COLUMN_SOFTWARE_UPDATE = "software_update"

internal const val COLUMN_COMMANDS = "commands"

internal const val COLUMN_STORE_AND_FORWARD = "store_and_forward"

/**
 * The user info hash is left out here; get checks it after the row is read.
 */
internal const val SELECTION_VALID_CONFIGURATION = "$COLUMN_TAG=? AND $COLUMN_USER_ID=? AND $COLUMN_PLANET_API_LEVEL=?"

/**
 * The tag's UNIQUE ON CONFLICT REPLACE keeps at most one row per tag, since inserting an existing
 * tag deletes the older row. The -1 store-and-forward default matches the column that onUpgrade
 * adds for older databases.
 */
internal const val CREATE_TABLE_QUERY = """CREATE TABLE $TABLE_NAME (
     $COLUMN_TAG TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,
     $COLUMN_USER_ID TEXT NOT NULL,
     $COLUMN_USER_INFO_HASH TEXT NOT NULL,
     $COLUMN_PLANET_API_LEVEL NUMERIC NOT NULL,
     $COLUMN_UPDATE_TIME NUMERIC NOT NULL,
     $COLUMN_SOFTWARE_VERSION TEXT NOT NULL,
     $COLUMN_FIRMWARE_VERSION TEXT NOT NULL,
     $COLUMN_SOFTWARE_UPDATE NUMERIC NOT NULL,
     $COLUMN_PIN_BY_PASS NUMERIC NOT NULL,
     $COLUMN_COMMANDS BLOB NOT NULL,
     $COLUMN_STORE_AND_FORWARD NUMERIC NOT NULL DEFAULT -1
)
"""

/**
 * Each index is a position in PROJECTION, for example 3 selects PROJECTION[3], the commands
 * column; reordering PROJECTION means updating these constants too.
 */
internal const val COLUMN_INDEX_UPDATE_TIME = 0

internal const val COLUMN_INDEX_SOFTWARE_UPDATE = 1

internal const val COLUMN_INDEX_PIN_BY_PASS = 2

internal const val COLUMN_INDEX_COMMANDS = 3

internal const val COLUMN_INDEX_SOFTWARE_VERSION = 4

internal const val COLUMN_INDEX_FIRMWARE_VERSION = 5

internal const val COLUMN_INDEX_USER_INFO_HASH = 6

internal const val COLUMN_INDEX_STORE_AND_FORWARD = 7

internal val PROJECTION = arrayOf(
    COLUMN_UPDATE_TIME,
    COLUMN_SOFTWARE_UPDATE,
    COLUMN_PIN_BY_PASS,
    COLUMN_COMMANDS,
    COLUMN_SOFTWARE_VERSION,
    COLUMN_FIRMWARE_VERSION,
    COLUMN_USER_INFO_HASH,
    COLUMN_STORE_AND_FORWARD
)
