/*
 * Adapts an IdentityModel to the UserDetailsProvider contract. Only five values are read from the
 * model: business category code, business country code, business name, currency and merchant code.
 * Every other getter logs a "not implemented in SDK!" message and returns a fixed default of null,
 * an empty string or false, so each such call also writes a log line.
 */
package com.fenvevo.merchant.reader.identitylib.helpers

import logging.Logger

import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel

class IdentityModelUserDetailsProvider(
    private val identityModel: IdentityModel,
) : UserDetailsProvider {

    /**
     * The five model-backed getters read the model on every call, and this class caches nothing.
     */
    override fun getBusinessCategoryCode(): String {
        return identityModel.businessCategoryCode
    }

    override fun getBusinessCountryCode(): String {
        return identityModel.businessCountryCode
    }

    override fun getBusinessName(): String {
        return identityModel.businessName
    }

    override fun getCurrencyCode(): String {
        // The currency comes from the model's serverCurrencyCode property.
        return identityModel.serverCurrencyCode
    }

    override fun getMerchantCode(): String {
        return identityModel.merchantCode
    }

    /**
     * Getters with nullable return types return null, while the non-null String getters
     * (getUserId, getMerchantEmail, getSurchargingRate) return an empty string because their type
     * forbids null.
     */
    override fun getLastName(): String? {
        Logger.log("lastName not implemented in SDK!")
        return null
    }

    override fun getFirstName(): String? {
        Logger.log("firstName not implemented in SDK!")
        return null
    }

    override fun getUserId(): String {
        Logger.log("userId not implemented in SDK!")
        return ""
    }

    override fun getLandline(): String? {
        Logger.log("landline not implemented in SDK!")
        return null
    }

    override fun getMobilePhone(): String? {
        Logger.log("mobilePhone not implemented in SDK!")
        return null
    }

    override fun getMerchantEmail(): String {
        Logger.log("merchantEmail not implemented in SDK!")
        return ""
    }

    /**
     * All the Boolean flags from here down report false without consulting the model, so any check
     * against them takes the false branch.
     */
    override fun isSubAccount(): Boolean {
        Logger.log("isSubAccount not implemented in SDK!")
        return false
    }

    override fun isDashboardSignUpComplete(): Boolean {
        Logger.log("isDashboardSignUpComplete not implemented in SDK!")
        return false
    }

    override fun getSurchargingRate(): String {
        Logger.log("surchargingRate not implemented in SDK!")
        return ""
    }

    override fun isSurchargingEnabled(): Boolean {
        Logger.log("isSurchargingEnabled not implemented in SDK!")
        return false
    }

    override fun isCashManagementEnabled(): Boolean {
        Logger.log("isCashManagementEnabled not implemented in SDK!")
        return false
    }

    override fun isCashPaymentEnabled(): Boolean {
        Logger.log("isCashPaymentEnabled not implemented in SDK!")
        return false
    }

    /**
     * Both tax-inclusion settings read as false whatever the model holds.
     */
    override fun getServerSettingIncludingVat(): Boolean {
        Logger.log("serverSettingIncludingVat not implemented in SDK!")
        return false
    }

    override fun getPricesIncludeTaxes(): Boolean {
        Logger.log("pricesIncludeTaxes not implemented in SDK!")
        return false
    }
}
