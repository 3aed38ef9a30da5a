/*
 * Remote configuration that answers every identifier with a fixed default and never fetches or
 * caches anything.
 */
package com.fenvevo.merchant.reader.tracking.stub

import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.analyticskit.model.RemoteFeatureConfiguration
import javax.inject.Inject

/**
 * The remote configuration of the SDK flavour, which fetches none: every switch is off and every
 * value unset.
 */
class RemoteConfigurationStub @Inject constructor() : RemoteConfig {
    /**
     * Every remote switch reads as off, whatever the identifier.
     */
    override fun boolForIdentifier(identifier: String): Boolean = false

    override fun stringForIdentifier(identifier: String): String? = null

    /**
     * The return type is non-null, so this returns a constant instead of null.
     */
    override fun cachedStringForIdentifier(identifier: String): String = ""

    override fun remoteFeatureConfigurationForIdentifier(identifier: String): RemoteFeatureConfiguration? = null

    /**
     * Also a constant, since no fetch ever happens.
     */
    override fun lastSuccessfulFetchTimeMillis(): Long = 0
}
