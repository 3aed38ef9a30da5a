/*
 * Decides whether the new transaction result screens are shown. Testing builds read only a local
 * feature flag. Other builds parse a JSON remote config string into RemoteFeatureConfiguration and
 * ask it whether the merchant's business country code and merchant code are enabled.
 */
package com.fenvevo.merchant.reader.helpers

import logging.Logger

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.analyticskit.model.RemoteFeatureConfiguration
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.base.common.featureflag.FeatureUtils

import javax.inject.Inject

class TransactionStatusScreenFeatureFlag @Inject constructor(
    private val remoteConfig: RemoteConfig,
    private val featureUtils: FeatureUtils,
    private val gson: Gson,
    private val userDetailsProvider: UserDetailsProvider,
    private val configProvider: ConfigProvider
) {
    private fun isLocalFeatureFlagEnabled(): Boolean {
        return featureUtils.isFeatureEnabled("New TxResult Screens")
    }

    fun isEnabled(): Boolean {
        if (configProvider.isTestingBuild) return isLocalFeatureFlagEnabled()
        val jsonString = remoteConfig.stringForIdentifier(IS_FEATURE_ENABLED)
        val featureConfiguration =
            jsonString?.let {
                try {
                    // The anonymous TypeToken gives Gson the full target type. Malformed JSON is
                    // logged and treated as no configuration.
                    gson.fromJson<RemoteFeatureConfiguration>(
                        it,
                        object : TypeToken<RemoteFeatureConfiguration>() {}.type
                    )
                } catch (e: JsonSyntaxException) {
                    Logger.log(e.message)
                    null
                }
            }

        // A missing string, a parse failure or a null parse result all end in false, so the
        // screens stay off by default.
        return featureConfiguration?.isFeatureEnabled(
            userDetailsProvider.getBusinessCountryCode(),
            userDetailsProvider.getMerchantCode()
        ) ?: false
    }

    companion object {
        private const val IS_FEATURE_ENABLED = "transaction_result_screens_v2"
    }
}
