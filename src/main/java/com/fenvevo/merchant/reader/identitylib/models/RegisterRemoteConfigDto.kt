/*
 * Holds the JSON rule set that RegisterRemoteConfig.isEnabled parses from a remote config key. A
 * match in any opt-out list disables the feature; otherwise a match in any opt-in list, or
 * default, enables it.
 */
package com.fenvevo.merchant.reader.identitylib.models

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep these empty lists and false, so an empty object enables nothing.
 */
data class RegisterRemoteConfigDto(
    @SerializedName("opt_out_register_serial_numbers")
    val optOutRegisterSerialNumbers: List<String> = emptyList(),

    @SerializedName("opt_in_register_serial_numbers")
    val optInRegisterSerialNumbers: List<String> = emptyList(),

    @SerializedName("opt_in_countries")
    val optInCountries: List<String> = emptyList(),

    @SerializedName("opt_out_countries")
    val optOutCountries: List<String> = emptyList(),

    @SerializedName("opt_in_merchant_codes")
    val optInMerchantCodes: List<String> = emptyList(),

    @SerializedName("opt_out_merchant_codes")
    val optOutMerchantCodes: List<String> = emptyList(),

    @SerializedName("default")
    val default: Boolean = false
)
