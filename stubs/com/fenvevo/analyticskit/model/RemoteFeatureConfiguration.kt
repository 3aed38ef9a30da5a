package com.fenvevo.analyticskit.model

import com.google.gson.annotations.SerializedName

/**
 * Stand-in for the analytics kit library: a remote feature switch that can be turned on or off for
 * single business countries and merchants. Opt-outs win over opt-ins; the rest get [default].
 */
data class RemoteFeatureConfiguration(
    @SerializedName("default")
    val default: Boolean = false,
    @SerializedName("opt_in_countries")
    val optInCountries: List<String> = emptyList(),
    @SerializedName("opt_out_countries")
    val optOutCountries: List<String> = emptyList(),
    @SerializedName("opt_in_merchant_codes")
    val optInMerchantCodes: List<String> = emptyList(),
    @SerializedName("opt_out_merchant_codes")
    val optOutMerchantCodes: List<String> = emptyList(),
) {
    fun isFeatureEnabled(businessCountryCode: String?, merchantCode: String?): Boolean {
        if (businessCountryCode in optOutCountries.orEmpty() || merchantCode in optOutMerchantCodes.orEmpty()) {
            return false
        }
        return businessCountryCode in optInCountries.orEmpty() || merchantCode in optInMerchantCodes.orEmpty() || default
    }
}
