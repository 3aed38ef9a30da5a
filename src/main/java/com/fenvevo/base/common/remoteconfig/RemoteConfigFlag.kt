package com.fenvevo.base.common.remoteconfig

import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.common.config.UserDetailsProvider
import javax.inject.Inject

/**
 * Bridge over [RemoteConfig] that adds filtering of feature configurations by the
 * user's business country code and merchant code.
 */
class RemoteConfigFlag @Inject constructor(
    private val remoteConfig: RemoteConfig,
    private val userDetailsProvider: UserDetailsProvider,
) {

    /**
     * Plain flag lookup with no country or merchant filtering.
     */
    fun boolForIdentifier(key: String): Boolean =
        remoteConfig.boolForIdentifier(key)

    fun isEnabled(key: String): Boolean {
        // An unknown key counts as disabled.
        val feature =
            remoteConfig.remoteFeatureConfigurationForIdentifier(key) ?: return false

        // True only if the feature allows the current business country and merchant code.
        return feature.isFeatureEnabled(
            userDetailsProvider.businessCountryCode,
            userDetailsProvider.merchantCode,
        )
    }
}
