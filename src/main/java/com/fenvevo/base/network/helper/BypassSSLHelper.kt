/*
 * Decides whether SSL checks are skipped: it is true only on internal builds with the "Bypass SSL
 * Check" flag on, and other builds return false without reading the flag.
 */
package com.fenvevo.base.network.helper

import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.featureflag.FeatureUtils

import javax.inject.Inject

class BypassSSLHelper @Inject constructor(
    private val configProvider: ConfigProvider,
    private val featureUtils: FeatureUtils,
) {

    fun shouldBypassSSL(): Boolean {
        if (!configProvider.isInternalBuild) return false

        return featureUtils.isFeatureEnabled("Bypass SSL Check")
    }
}
