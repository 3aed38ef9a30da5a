/*
 * Read-only access to the signed-in merchant's profile, business settings and payment switches,
 * each read through its own getter as a string or a boolean.
 */
package com.fenvevo.base.common.config;

/**
 * The signed-in merchant's details. A Java interface, so that Kotlin callers read its getters both
 * as properties and as calls.
 */
public interface UserDetailsProvider {

    String getBusinessCategoryCode();

    String getBusinessCountryCode();

    String getBusinessName();

    String getCurrencyCode();

    String getMerchantCode();

    String getLastName();

    String getFirstName();

    String getUserId();

    String getLandline();

    String getMobilePhone();

    String getMerchantEmail();

    boolean isSubAccount();

    boolean isDashboardSignUpComplete();

    String getSurchargingRate();

    boolean isSurchargingEnabled();

    boolean isCashManagementEnabled();

    boolean isCashPaymentEnabled();

    /**
     * A boolean getter with the get prefix reads in Kotlin as serverSettingIncludingVat, while
     * isSubAccount keeps its own name.
     */
    boolean getServerSettingIncludingVat();

    boolean getPricesIncludeTaxes();
}
