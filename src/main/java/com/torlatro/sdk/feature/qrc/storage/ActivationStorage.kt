/*
 * Keeps a per-organization on/off flag to set, read or observe as a flow; the companion factory
 * backs it with a named private shared-preferences file.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.Context
import kotlinx.coroutines.flow.Flow

interface ActivationStorage {

    fun setEnabled(orgId: String, enabled: Boolean): Boolean
    fun isEnabled(orgId: String): Boolean
    fun monitor(orgId: String): Flow<Boolean>

    companion object
}

/**
 * A storage in the shared preferences named [name].
 */
fun ActivationStorage.Companion.create(context: Context, name: String): ActivationStorage =
    ActivationStorageImpl(context.getSharedPreferences(name, Context.MODE_PRIVATE))
