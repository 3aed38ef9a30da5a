/*
 * Wraps a private SharedPreferences file by name for string reads and lazily generated defaults.
 */
package com.torlatro.sdk.meta

import android.content.Context

class Preferences(context: Context, name: String) : Prefs {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getString(key: String, default: String): String? = preferences.getString(key, default)

    override fun getOrPut(key: String, default: String, generator: () -> String) = preferences.run {
        // A missing key runs generator once and stores the result; apply updates memory at once,
        // so later reads return it.
        getString(key, null) ?: generator().also { edit().putString(key, it).apply() }
    }
}
