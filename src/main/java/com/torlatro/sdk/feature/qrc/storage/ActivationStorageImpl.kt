/*
 * Implements the activation flags over shared preferences, storing one boolean per organization
 * under a key made of "enabled" plus the id. Reads default to enabled when nothing is stored.
 * monitor seeds a state flow with the current value, and a preference listener then pushes updates
 * while a collector is active.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

class ActivationStorageImpl(private val prefs: SharedPreferences) :
    ActivationStorage {

    override fun setEnabled(orgId: String, enabled: Boolean): Boolean {
        prefs.edit { putBoolean("enabled$orgId", enabled) }
        return enabled
    }

    override fun isEnabled(orgId: String) = prefs.getBoolean("enabled$orgId", true)

    override fun monitor(orgId: String): Flow<Boolean> {
        // starts with the current state, since the listener is not triggered for it
        val changeListenerFlow = MutableStateFlow(isEnabled(orgId))

        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "enabled$orgId") {
                // The state flow drops a value equal to the current one, so writing the same flag
                // again emits nothing.
                changeListenerFlow.value = isEnabled(orgId)
            }
        }

        return flow {
            prefs.registerOnSharedPreferenceChangeListener(listener)
            emitAll(changeListenerFlow)
        }.onCompletion {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
