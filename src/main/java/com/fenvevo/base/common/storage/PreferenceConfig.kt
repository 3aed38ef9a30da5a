/*
 * Keeps the name of the base shared preferences file.
 */
package com.fenvevo.base.common.storage

object PreferenceConfig {
    @Deprecated("")
    const val basePreferenceName: String = "kaching_user_preferences"
}
