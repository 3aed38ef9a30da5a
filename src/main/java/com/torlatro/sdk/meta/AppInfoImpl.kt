/*
 * Collects the identity the SDK reports: package id, installed version name, locale and a user
 * agent, with platform fields delegated to the given PlatformInfo. Initializers run in declaration
 * order, so the init block sets appVersion before userAgent reads it.
 */
package com.torlatro.sdk.meta

import android.content.Context
import com.torlatro.sdk.extensions.Flavor

internal class AppInfoImpl(private val context: Context, override val deviceId: String, private val platformInfo: PlatformInfo) : AppInfo, PlatformInfo by platformInfo {
    override val appVersion: String
    override val sdkVersion = "2.38.2"
    override val sdkVersionCode = 23802
    override val appId = context.applicationContext.packageName
    override val appLocale: String
        get() = appLocaleText

    /**
     * Language and country of the first app locale, or "en_US" when either is missing.
     */
    val appLocaleText: String
        get() {
            val locale = context.resources.configuration.locales.takeUnless { it.isEmpty }?.get(0)
            val language = locale?.language?.takeUnless { it.isBlank() }?.lowercase()
            val country = locale?.country?.takeUnless { it.isBlank() }?.uppercase()
            // Both parts are needed: language "EN" with country "us" gives "en_US", while a blank
            // country falls back to "en_US".
            return if (language != null && country != null) "${language}_$country" else "en_US"
        }

    val flavor = Flavor(false)

    init {
        // A package with no versionName fails construction with AssertionError.
        appVersion = context.packageManager.getPackageInfo(context.applicationContext.packageName, 0)?.versionName ?: throw AssertionError()
    }

    /**
     * Each value is cut to its limit before cleaning, so appVersion "1.2 (beta)" becomes "1.2
     * ?beta?".
     */
    override val userAgent = USER_AGENT_TEMPLATE
        .replace("{deviceApiLevel}", platformInfo.versionCode)
        .replace("{deviceModel}", platformInfo.deviceModelBrand ?: "Unknown")
        .replace("{appPackage}", appId.sized(APP_PACKAGE_LIMIT).cleaned())
        .replace("{appVersion}", appVersion.sized(APP_VERSION_LIMIT).cleaned())

    fun CharSequence.sized(limit: Int): String = take(limit).toString()

    /**
     * Each run of disallowed characters becomes a single "?".
     */
    fun CharSequence.cleaned(): String = allowedRegex.replace(this, "?")
}
