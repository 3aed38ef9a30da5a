/*
 * Keeps the session and the merchant details in a private preferences file and reads every
 * property from it on each access. A session counts as live when either an old-login token is
 * stored or the auth-library flag is true; LoginIntentProvider clears both. Writes go through
 * apply(), which updates the in-memory copy at once, so a read right after a set sees the new
 * value.
 */
package com.fenvevo.merchant.reader.identitylib.models

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The logged-in merchant as the module knows it: the session (an access token of the old login, or
 * a login through the auth library) and the merchant's details. Kept in the "identity" preferences,
 * so a session outlives the process.
 */
@Singleton
class IdentityModel @Inject constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("identity", Context.MODE_PRIVATE)

    /**
     * Setting null passes null to putString, which SharedPreferences treats as removing the key.
     */
    var accessToken: String?
        get() = preferences.getString(KEY_ACCESS_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_ACCESS_TOKEN, value).apply()

    var isLoggedInWithAuth: Boolean
        get() = preferences.getBoolean(KEY_LOGGED_IN_WITH_AUTH, false)
        /**
         * The setter is private; other classes change the flag through setIsLoggedInWithAuth.
         */
        private set(value) = preferences.edit().putBoolean(KEY_LOGGED_IN_WITH_AUTH, value).apply()

    val isLoggedIn: Boolean
        get() = accessToken != null || isLoggedInWithAuth

    var businessCountryCode: String
        get() = preferences.getString(KEY_BUSINESS_COUNTRY_CODE, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_BUSINESS_COUNTRY_CODE, value).apply()

    var merchantCode: String
        get() = preferences.getString(KEY_MERCHANT_CODE, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_MERCHANT_CODE, value).apply()

    var serverCurrencyCode: String
        get() = preferences.getString(KEY_CURRENCY_CODE, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_CURRENCY_CODE, value).apply()

    var businessCategoryCode: String
        get() = preferences.getString(KEY_BUSINESS_CATEGORY_CODE, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_BUSINESS_CATEGORY_CODE, value).apply()

    var businessName: String
        get() = preferences.getString(KEY_BUSINESS_NAME, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_BUSINESS_NAME, value).apply()

    /** Made once for this installation. */
    val deviceUUID: UUID
        get() = preferences.getString(KEY_DEVICE_UUID, null)?.let(UUID::fromString)
            ?: UUID.randomUUID().also { preferences.edit().putString(KEY_DEVICE_UUID, it.toString()).apply() }

    fun setIsLoggedInWithAuth(isLoggedInWithAuth: Boolean) {
        this.isLoggedInWithAuth = isLoggedInWithAuth
    }

    fun clearAccessToken() {
        accessToken = null
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_LOGGED_IN_WITH_AUTH = "logged_in_with_auth"
        const val KEY_BUSINESS_COUNTRY_CODE = "business_country_code"
        const val KEY_MERCHANT_CODE = "merchant_code"
        const val KEY_CURRENCY_CODE = "currency_code"
        const val KEY_BUSINESS_CATEGORY_CODE = "business_category_code"
        const val KEY_BUSINESS_NAME = "business_name"
        const val KEY_DEVICE_UUID = "device_uuid"
    }
}
