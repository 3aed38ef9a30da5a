/*
 * Gives the app its own preference store, building one delegate store and passing each
 * PreferenceStorage call to it unchanged. The environmentName property is a typed view over one
 * string key in that same delegate, so it and direct getString, put and remove calls with that key
 * share one value.
 */
package com.fenvevo.base.common.environment

import com.fenvevo.base.common.storage.PreferenceStorage
import com.fenvevo.base.common.storage.PreferenceStorageBuilder
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class EnvironmentStorage @Inject constructor(
    preferenceBuilder: PreferenceStorageBuilder,
) : PreferenceStorage {

    /**
     * Built once per instance with a fixed store name; the overrides below keep no state of their
     * own and only forward to this delegate.
     */
    private val delegate: PreferenceStorage = preferenceBuilder.build("kaching_user_preferences")

    /**
     * Backed by the environment_name key. getString takes no default, so an unset key yields
     * null.
     */
    var environmentName: String?
        get() = getString(KEY_ENVIRONMENT_NAME)
        set(name) = if (name == null) remove(KEY_ENVIRONMENT_NAME) else put(KEY_ENVIRONMENT_NAME, name)

    /**
     * Clears the whole delegate, environment_name included, so environmentName reads null
     * afterwards.
     */
    override fun clear() = delegate.clear()

    override fun contains(key: String): Boolean = delegate.contains(key)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = delegate.getBoolean(key, defaultValue)

    override fun getBooleanAsFlow(key: String, defaultValue: Boolean): Flow<Boolean> = delegate.getBooleanAsFlow(key, defaultValue)

    override fun getFloat(key: String, defaultValue: Float): Float = delegate.getFloat(key, defaultValue)

    override fun getFloatAsFlow(key: String, defaultValue: Float): Flow<Float> = delegate.getFloatAsFlow(key, defaultValue)

    override fun getInt(key: String, defaultValue: Int): Int = delegate.getInt(key, defaultValue)

    override fun getIntAsFlow(key: String, defaultValue: Int): Flow<Int> = delegate.getIntAsFlow(key, defaultValue)

    override fun getLong(key: String, defaultValue: Long): Long = delegate.getLong(key, defaultValue)

    override fun getLongAsFlow(key: String, defaultValue: Long): Flow<Long> = delegate.getLongAsFlow(key, defaultValue)

    override fun getString(key: String): String? = delegate.getString(key)

    override fun getStringAsFlow(key: String): Flow<String?> = delegate.getStringAsFlow(key)

    override fun put(key: String, value: Boolean) = delegate.put(key, value)

    override fun put(key: String, value: Int) = delegate.put(key, value)

    override fun put(key: String, value: Long) = delegate.put(key, value)

    override fun put(key: String, value: String) = delegate.put(key, value)

    override fun remove(key: String) = delegate.remove(key)

    companion object {

        // Private, so outside code reaches this value through environmentName, where assigning
        // null removes the key rather than writing anything.
        private const val KEY_ENVIRONMENT_NAME = "environment_name"
    }
}
