/*
 * Stores the login's values in their own private preferences file, separate from IdentityModel's
 * "identity" file. The string setters share one helper that removes the key on null, and every
 * write goes through apply().
 */
package com.fenvevo.merchant.reader.identitylib.managers

import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

/**
 * What the login keeps between sessions: the last merchant, the country, the old login's password,
 * and whether the register's serial number was reported.
 */
@Singleton
class IdentityPreferencesManager @Inject constructor(context: Context) {

    private val preferences = context.getSharedPreferences("identity_preferences", Context.MODE_PRIVATE)

    fun setCountry(country: String?) = putString(KEY_COUNTRY, country)

    fun setLastLoggedInMerchantCode(merchantCode: String?) = putString(KEY_LAST_MERCHANT_CODE, merchantCode)

    fun setPassword(password: String?) = putString(KEY_PASSWORD, password)

    /**
     * False until set, including on a fresh install or after the app data is cleared.
     */
    fun getIsRegisterSerialNumberBeenTracked(): Boolean = preferences.getBoolean(KEY_SERIAL_NUMBER_TRACKED, false)

    fun setIsRegisterSerialNumberBeenTracked(isTracked: Boolean) {
        preferences.edit().putBoolean(KEY_SERIAL_NUMBER_TRACKED, isTracked).apply()
    }

    private fun putString(key: String, value: String?) {
        // A null value removes the key instead of being stored, so a later read finds nothing
        // saved.
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    private companion object {
        /**
         * These key strings locate values already on disk; renaming one makes the old value
         * unreadable.
         */
        const val KEY_COUNTRY = "country"
        const val KEY_LAST_MERCHANT_CODE = "last_logged_in_merchant_code"
        const val KEY_PASSWORD = "password"
        const val KEY_SERIAL_NUMBER_TRACKED = "register_serial_number_tracked"
    }
}
