/*
 * Holds file-level constants for configuration caching, request paths, tipping style strings and
 * retry timing, plus a shared logger and the query-parameter builder for the configuration
 * request.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.meta.AppInfo
import java.util.concurrent.TimeUnit

/**
 * Twelve hours expressed in milliseconds: 12 × 3,600,000 = 43,200,000.
 */
internal val CACHE_TTL = TimeUnit.HOURS.toMillis(12)
private const val CACHE_VERSION: Int = 2
private const val CONFIG_URL = "cardpayment/getconfig"

private const val SETTINGS_URL = "settings"

internal const val GRATUITY_STYLE_PERCENTAGE: String = "PERCENTAGE"
internal const val GRATUITY_STYLE_EXTRA: String = "EXTRA_AMOUNT"
internal const val TIPPING_STYLE_PREDEFINED: String = "Predefined"
internal const val TIPPING_STYLE_CUSTOM_AMOUNT: String = "Custom"
internal const val GRATUITY_STYLE_TOTAL: String = "TOTAL_AMOUNT"
private const val REFUND_TIPPING_FEATURE: String = "isRefundTippingEnabled"
private const val REQUEST_RETRY_INTERVAL_SEC = 10L
private const val REQUEST_RETRY_TAG = "PaymentConfigurationManager::Action::Retry"

/**
 * The lazy delegate is top-level, so Log.get runs once on first access, and every later read
 * returns that same logger.
 */
internal val Log.Companion.paymentConfiguration: Log by lazy { Log.get("PaymentConfiguration") }

private const val DEVICE_PLATFORM_QUERY_PARAM = "devicePlatform"
private const val ANDROID_DEVICE_PLATFORM_ID = "ANDROID"
private const val SDK_VERSION_QUERY_PARAM = "sdkVersion"
private const val APP_VERSION_QUERY_PARAM = "appVersion"

/**
 * Example: a public build yields {devicePlatform=ANDROID, sdkVersion=<sdkVersion>}, and a
 * non-public build also adds appVersion.
 */
internal fun makePaymentConfigurationRequestParams(appInfo: AppInfo, isPublicBuild: Boolean): Map<String, String> {
    val params = mapOf(
        DEVICE_PLATFORM_QUERY_PARAM to ANDROID_DEVICE_PLATFORM_ID,
        SDK_VERSION_QUERY_PARAM to appInfo.sdkVersion,
    )
    if (!isPublicBuild) {
        // Map plus a pair returns a new read-only map; params itself stays unchanged.
        return params + (APP_VERSION_QUERY_PARAM to appInfo.appVersion)
    }
    return params
}
