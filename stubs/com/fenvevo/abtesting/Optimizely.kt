package com.fenvevo.abtesting

import android.os.Bundle

/*
 * Stand-in for the maker's wrappers of the Optimizely A/B testing SDK (not in this repository):
 * imported in the tree under shrunk names as g6.OptimizelyWrapper / abtesting.Optimizely,
 * g6.OptimizelyAnalytics and g6.OptimizelyRemoteConfig. Only the SDK flavour's stub implements
 * them; no member is called.
 */

interface OptimizelyAnalytics {
    fun setUserID(id: String?)

    fun setCurrentScreen(screenName: String, args: Bundle?)

    fun setCurrentScreen(screenName: String)

    fun setSuperProperties(superProperties: Bundle)

    fun setUserProperties(userProperties: Bundle)

    fun setUserProperty(key: String, value: String?)

    fun trackEvent(name: String, args: Bundle?)
}

interface OptimizelyRemoteConfig {
    fun boolForIdentifier(identifier: String): Boolean

    fun longForIdentifier(identifier: String): Long?

    fun doubleForIdentifier(identifier: String): Double?

    fun stringForIdentifier(identifier: String): String?

    fun cachedBoolForIdentifier(identifier: String): Boolean

    fun cachedLongForIdentifier(identifier: String): Long?

    fun cachedDoubleForIdentifier(identifier: String): Double?

    fun cachedStringForIdentifier(identifier: String): String?

    fun fetch(timeoutMs: Long)

    fun clearCache()
}

interface OptimizelyWrapper : OptimizelyAnalytics, OptimizelyRemoteConfig {
    fun isEnabled(): Boolean

    fun setEnabled(enable: Boolean)

    fun flush()
}
