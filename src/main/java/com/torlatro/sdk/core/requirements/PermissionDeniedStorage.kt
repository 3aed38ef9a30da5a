/*
 * Stores one boolean per permission name in private shared preferences: a denial sets it and a
 * grant removes it.
 */
package com.torlatro.sdk.core.requirements

import android.content.Context
import com.torlatro.sdk.core.permission.Prerequisite

/**
 * Remembers the runtime permissions that the merchant denied, so that the requirements screen
 * sends them to the app's settings instead of asking again.
 */
internal class PermissionDeniedStorage(context: Context) {
    private val prefs = context.getSharedPreferences("torlatro-permissions-denied", Context.MODE_PRIVATE)

    /**
     * True if any single name of the group was denied; an empty group is never denied.
     */
    fun isDeniedBefore(permission: Prerequisite.Permission): Boolean =
        permission.identifier.any { prefs.getBoolean(it, false) }

    /**
     * [result] maps each permission asked for to whether it was granted.
     */
    fun saveRequestPermissionResult(result: Map<String, Boolean>) {
        // All changes go into one edit, which apply writes asynchronously.
        prefs.edit().apply {
            result.forEach { (permission, granted) ->
                if (granted) remove(permission) else putBoolean(permission, true)
            }
        }.apply()
    }
}
