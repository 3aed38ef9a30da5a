/*
 * Builds PreferenceStorage objects backed by a named private SharedPreferences file. Writes go
 * through apply. The Flow getters share asFlow, which emits the current value at once and again
 * each time the watched key changes, until collection stops.
 */
package com.fenvevo.base.common.storage

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

/**
 * Converts the event of changing a shared preference [key] into a
 * Flow event returning the [getMethod] result
 */
private inline fun <reified T> SharedPreferences.asFlow(key: String, noinline getMethod: () -> T): Flow<T> =
    callbackFlow {
        // Kept in a local val so the same instance can be unregistered in awaitClose.
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, updatedKey ->
                if (updatedKey == key) {
                    // Re-reads through getMethod instead of using the listener arguments, so a
                    // removed key emits the default, or null for strings.
                    trySend(getMethod())
                }
            }
        registerOnSharedPreferenceChangeListener(listener)
        // Registered before the first read so a change between the two is not missed. The initial
        // emission gives collectors the current value.
        trySend(getMethod())
        // Suspends until the collector cancels, then detaches the listener.
        awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
    }

/**
 * Makes the [PreferenceStorage] of a name, kept in the app's shared preferences of that name.
 */
class PreferenceStorageBuilder @Inject constructor(
    private val context: Context,
) {
    /**
     * The same name opens the same preferences file, so storages built with one name share data.
     */
    fun build(name: String): PreferenceStorage =
        SharedPreferenceStorage(context.getSharedPreferences(name, Context.MODE_PRIVATE))
}

private class SharedPreferenceStorage(private val preferences: SharedPreferences) : PreferenceStorage {

    override fun clear() = preferences.edit().clear().apply()

    override fun contains(key: String): Boolean = preferences.contains(key)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    override fun getBooleanAsFlow(key: String, defaultValue: Boolean): Flow<Boolean> =
        preferences.asFlow(key) { getBoolean(key, defaultValue) }

    override fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    override fun getFloatAsFlow(key: String, defaultValue: Float): Flow<Float> =
        preferences.asFlow(key) { getFloat(key, defaultValue) }

    override fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    override fun getIntAsFlow(key: String, defaultValue: Int): Flow<Int> =
        preferences.asFlow(key) { getInt(key, defaultValue) }

    override fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    override fun getLongAsFlow(key: String, defaultValue: Long): Flow<Long> =
        preferences.asFlow(key) { getLong(key, defaultValue) }

    /**
     * Missing keys return null, since no default is taken.
     */
    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun getStringAsFlow(key: String): Flow<String?> = preferences.asFlow(key) { getString(key) }

    /**
     * Each put uses its own editor and apply. Memory updates at once and the disk write happens in
     * the background.
     */
    override fun put(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    override fun put(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    override fun put(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    override fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    override fun remove(key: String) = preferences.edit().remove(key).apply()
}
