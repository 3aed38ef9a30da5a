/*
 * Stores, for each signed-in user, whether the payment info onboarding should open, under a key
 * that ends with the user id. With no user id, reads return false and writes are dropped. An unset
 * key defaults to true only when the user's country is the US.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.SharedPreferences
import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.core.user.UserModule

class PaymentStorageImpl(
    val userModule: UserModule,
    val sharedPreferences: SharedPreferences
) : PaymentStorage,
    SharedPreferences.OnSharedPreferenceChangeListener {

    fun generateKey(): String? {
        val userId = userModule.userID
        if (userId != null) {
            return "KEY_SHOW_PAYMENT_INFO-${userId}"
        }
        return null
    }

    override var shouldOpenInfoOnBoarding: Boolean
        get() {
            val key = generateKey()
            key?.let { sharedPreferencesId ->
                return sharedPreferences.getBoolean(
                    sharedPreferencesId,
                    userModule.countryId == CountryId.US
                )
            } ?: return false
        }
        set(value) {
            val key = generateKey()
            // apply() writes to disk in the background, but the getter sees the new value in
            // memory at once.
            key?.let { sharedPreferencesId ->
                sharedPreferences.edit().putBoolean(sharedPreferencesId, value).apply()
            }
        }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
    }
}
