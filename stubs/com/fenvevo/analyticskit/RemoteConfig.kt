package com.fenvevo.analyticskit

import com.fenvevo.analyticskit.model.RemoteFeatureConfiguration

/**
 * Stand-in for the analytics kit library (not in this repository, served by no registry): the
 * remote configuration the app reads its switches from. Called members only.
 */
interface RemoteConfig {

    fun boolForIdentifier(identifier: String): Boolean

    fun stringForIdentifier(identifier: String): String?

    /** The value of the last fetch, without waiting for a new one. */
    fun cachedStringForIdentifier(identifier: String): String

    fun remoteFeatureConfigurationForIdentifier(identifier: String): RemoteFeatureConfiguration?

    /** 0 when no fetch ever succeeded. */
    fun lastSuccessfulFetchTimeMillis(): Long
}
