package com.fenvevo.base.common.storage

import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.awaitClose
import kotlinx.coroutines.flow.callbackFlow

/**
 * Converts the event of changing a shared preference [key] into a
 * Flow event returning the [getMethod] result
 */
private inline fun <reified T> SharedPreferences.asFlow(key: String, noinline getMethod: () -> T): Flow<T> =
    callbackFlow {
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, updatedKey ->
                if (updatedKey == key) {
                    trySend(getMethod())
                }
            }
        // Registering before the first read means a change made in between is still emitted.
        registerOnSharedPreferenceChangeListener(listener)
        // Collectors get the current value at once instead of waiting for a change.
        trySend(getMethod())
        // The listener stays registered until the collector cancels.
        awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
    }
