/*
 * Merged checkout calls are on only when a Solo-family reader is saved and either the remote flag
 * is set or the configuration is an SDK one.
 */
package com.fenvevo.merchant.reader.helpers

import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.common.config.ConfigProvider

import javax.inject.Inject

class MergedCheckoutFeatureFlag @Inject constructor(
    private val cardReaderHelper: CardReaderHelper,
    private val remoteConfig: RemoteConfig,
    private val configProvider: ConfigProvider,
) {
    fun isEnabled(): Boolean {
        val isRemoteEnabled = remoteConfig.boolForIdentifier("merged_checkout_calls")
        return (isRemoteEnabled || configProvider.isSdk) && cardReaderHelper.isSoloFamilyReaderSaved
    }
}
