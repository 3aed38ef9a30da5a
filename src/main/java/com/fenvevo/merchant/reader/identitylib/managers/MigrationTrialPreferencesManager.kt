/*
 * Persists the last login migration trial info as JSON under one key in the private "auth"
 * SharedPreferences file. All three repository methods go through the lastLoginMigrationTrialInfo
 * property: its getter parses the stored JSON, and its setter writes the JSON or removes the key.
 */
package com.fenvevo.merchant.reader.identitylib.managers

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.fenvevo.migration.MigrationTrialInfo
import com.fenvevo.migration.MigrationTrialRepository

import javax.inject.Inject

internal class MigrationTrialPreferencesManager @Inject constructor(
    context: Context,
    private val gson: Gson,
) : MigrationTrialRepository {

    companion object {
        private const val PREFERENCE_LOGIN_MIGRATION_TRIAL_INFO_JSON = "loginMigrationTrialInfoJson"
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Nothing is held in memory here, so every read parses the stored string again.
     */
    private var lastLoginMigrationTrialInfo: MigrationTrialInfo?
        get() {
            val migrationTrialInfoJsonString = sharedPreferences.getString(
                PREFERENCE_LOGIN_MIGRATION_TRIAL_INFO_JSON,
                null
            )
            // If the key is missing, the null string makes Gson return null. If the JSON is
            // malformed, the exception is caught and the getter also returns null.
            return try {
                gson.fromJson(migrationTrialInfoJsonString, MigrationTrialInfo::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
        }
        set(migrationTrialInfo) {
            // Assigning null deletes the key rather than storing JSON, so the next read finds no
            // entry and returns null.
            if (migrationTrialInfo != null) {
                val jsonStringData = gson.toJson(migrationTrialInfo)
                // apply() writes to disk asynchronously but updates the in-memory values at once,
                // so an immediate get sees the new value.
                sharedPreferences.edit()
                    .putString(PREFERENCE_LOGIN_MIGRATION_TRIAL_INFO_JSON, jsonStringData).apply()
            } else {
                sharedPreferences.edit().remove(PREFERENCE_LOGIN_MIGRATION_TRIAL_INFO_JSON).apply()
            }
        }

    override fun clearMigrationTrialInfo() {
        lastLoginMigrationTrialInfo = null
    }

    override fun getLastMigrationTrialInfo(): MigrationTrialInfo? {
        return lastLoginMigrationTrialInfo
    }

    override fun persistLastMigrationTrialInfo(migrationTrialInfo: MigrationTrialInfo) {
        lastLoginMigrationTrialInfo = migrationTrialInfo
    }
}
