/*
 * Key-value contract over primitive settings and strings: typed getters with defaults, matching
 * Flow getters, overloaded put, and removal by key or all at once.
 */
package com.fenvevo.base.common.storage

import kotlinx.coroutines.flow.Flow

/**
 * A named store of settings. The flows give the current value at once, then each change.
 */
interface PreferenceStorage {
    fun clear()

    fun contains(key: String): Boolean

    /**
     * When the key is absent the default comes back, e.g. getInt("count") on an empty store gives
     * 0.
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean

    fun getBooleanAsFlow(key: String, defaultValue: Boolean = false): Flow<Boolean>

    fun getFloat(key: String, defaultValue: Float = 0f): Float

    fun getFloatAsFlow(key: String, defaultValue: Float = 0f): Flow<Float>

    fun getInt(key: String, defaultValue: Int = 0): Int

    fun getIntAsFlow(key: String, defaultValue: Int = 0): Flow<Int>

    fun getLong(key: String, defaultValue: Long = 0L): Long

    fun getLongAsFlow(key: String, defaultValue: Long = 0L): Flow<Long>

    /** Null when the key holds no string. */
    fun getString(key: String): String?

    fun getStringAsFlow(key: String): Flow<String?>

    /**
     * The overload is chosen by the argument's static type, so put(key, 1) stores an Int and
     * put(key, 1L) a Long.
     */
    fun put(key: String, value: Boolean)

    fun put(key: String, value: Int)

    fun put(key: String, value: Long)

    fun put(key: String, value: String)

    fun remove(key: String)
}
