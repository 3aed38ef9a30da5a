/*
 * Reads string preferences, with a variant that creates and stores missing values.
 */
package com.torlatro.sdk.meta

interface Prefs {
    fun getString(key: String, default: String): String?

    /**
     * Returns the stored value, or stores and returns what [generator] makes.
     */
    fun getOrPut(key: String, default: String, generator: () -> String): String
}
