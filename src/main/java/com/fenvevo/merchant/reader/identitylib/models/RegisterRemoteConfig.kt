package com.fenvevo.merchant.reader.identitylib.models

import logging.Logger
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.common.config.ConfigProvider
import javax.inject.Inject

/**
 * Decides per device whether a remote feature flag is on, using the serial number, merchant code
 * and business country against opt-out, opt-in and default rules.
 */
class RegisterRemoteConfig @Inject constructor(
    private val context: Context,
    private val configProvider: ConfigProvider,
    private val remoteConfig: RemoteConfig,
    private val gson: Gson,
) {

    /**
     * Opened on first read, so building this class does not touch disk.
     */
    private val registerSettingsPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(
            PREFERENCE_REGISTER_SHARED_PREFERENCES_FILE,
            Context.MODE_PRIVATE
        )
    }


    /**
     * Retrieves the business country for the current user.
     * If the country code is "UK", returns "GB".
     * Otherwise, returns the country code as is.
     * @return The adjusted country code.
     */
    private fun getBusinessCountry() = when (val code = businessCountryCode) {
        "UK" -> "GB"
        else -> code
    }

    /**
     * A missing key reads as "", which matches no listed country.
     */
    private val businessCountryCode: String
        get() = registerSettingsPreferences.getString(
            PREFERENCE_MERCHANT_BUSINESS_COUNTRY,
            ""
        ) ?: ""


    private val merchantCode: String
        get() = registerSettingsPreferences.getString(PREFERENCE_MERCHANT_ID, "") ?: ""

    @get:SuppressLint("MissingPermission", "NewApi")
    private val serialNumber: String
        get() = try {
            // Without permission this throws SecurityException and the serial becomes "".
            Build.getSerial()
        } catch (e: SecurityException) {
            ""
        }


    /**
     * A utility function to check if a list is not empty and contains a specific value.
     *
     * @param list The list to check.
     * @param value The value to look for in the list.
     * @return True if the list is not empty and contains the specified value, false otherwise.
     */
    private fun <T> isNotEmptyAndContains(list: List<T>, value: T) =
        list.isNotEmpty() && list.contains(value)

    /**
     * Reads the remote configuration for the given key.
     *
     * This function retrieves a JSON string associated with [key] from the remote
     * config and deserializes it into an object of type [T]. If the JSON is malformed,
     * it logs the error and returns null.
     *
     * @return A [T] object or null if the operation fails.
     */
    private inline fun <reified T> readRemoteConfig(key: String): T? {
        val jsonString = remoteConfig.stringForIdentifier(key)
        val parsedConfig = try {
            // The TypeToken works only because T is reified, so Gson sees the real DTO type. A
            // null or empty string parses to null, which is the same result as malformed JSON.
            gson.fromJson<T>(jsonString, object : TypeToken<T>() {}.type)
        } catch (e: JsonSyntaxException) {
            // Only syntax errors are caught here; other exceptions reach the caller.
            Logger.e(e.message)
            null
        }
        return parsedConfig
    }

    /**
     * Checks if a specific feature is enabled based on a remote configuration.
     *
     * The check is only performed for devices running the Register app and is based on a remote config
     * that specifies opt-in/out rules based on serial numbers, merchant codes, and country codes.
     *
     * @param remoteFeatureFlag The key for the remote configuration to use.
     * @return `true` if the feature is enabled for the current device, `false` otherwise.
     */
    fun isEnabled(remoteFeatureFlag: String): Boolean {
        // The feature check applies only to the Register app.
        if (!configProvider.isRegisterApp) return false
        // This local shadows the injected remoteConfig, so below here the name means the parsed
        // DTO.
        val remoteConfig = readRemoteConfig<RegisterRemoteConfigDto>(remoteFeatureFlag)
        if (remoteConfig == null) {
            Logger.w("Failed to load remote config for $remoteFeatureFlag")
            return false
        }

        // First, check opt-out criteria. These take precedence.
        val isOptedOut = isNotEmptyAndContains(remoteConfig.optOutRegisterSerialNumbers, serialNumber) ||
            isNotEmptyAndContains(remoteConfig.optOutMerchantCodes, merchantCode) ||
            isNotEmptyAndContains(remoteConfig.optOutCountries, getBusinessCountry())

        // If opted out, the feature is disabled.
        if (isOptedOut) return false

        // Next, check opt-in criteria.
        val isOptedIn = isNotEmptyAndContains(remoteConfig.optInRegisterSerialNumbers, serialNumber) or
            // `or` does not short-circuit, so all three lists are checked. The result is the same
            // as with `||`.
            isNotEmptyAndContains(remoteConfig.optInMerchantCodes, merchantCode) or
            // Example: stored "UK" with opt_in_countries ["GB"] enables the flag even when default
            // is false, unless an opt-out list matched.
            isNotEmptyAndContains(remoteConfig.optInCountries, getBusinessCountry())

        // Finally, combine opt-in status with the default value.
        // This allows the feature to be enabled by default or explicitly via opt-in lists.
        return isOptedIn or remoteConfig.default
    }

    private companion object {
        @Deprecated("Holding config data in preferences should be avoided")
        const val PREFERENCE_REGISTER_SHARED_PREFERENCES_FILE = "register_settings_preferences"

        @Deprecated("Holding merchant data in preferences should be avoided")
        const val PREFERENCE_MERCHANT_ID = "register_merchant_id"

        @Deprecated("Holding merchant data in preferences should be avoided")
        const val PREFERENCE_MERCHANT_BUSINESS_COUNTRY = "register_merchant_business_country"
    }
}
