/*
 * Holds the fixed keys for the server's JSON answers and for values kept in the login-details
 * store, plus one shared flag. AppUtils looks the login keys up through getLoginString and its
 * flag helpers. AppUtils.initHereSdk sets hereSdkInitialized from whether HERE keys are stored.
 */
package com.altavo;

/**
 * Keys of the login details (AppUtils.getLoginString) and of the server's JSON answers. The
 * config loader and the login store the same values, so each key names one stored value.
 */
public class AppConstants {

    // ---- the server's JSON answers ----
    public static final String RESPONSE_STATUS_KEY = "Action";
    public static final String RESPONSE_MESSAGE_KEY = "message";
    public static final String CAR_REQUIRED_KEY = "CarRequired";

    // ---- login details ----
    public static final String LOGGED_IN_KEY = "LOGGED_IN";
    public static final String OFFLINE_MODE_KEY = "OFFLINE_MODE";
    public static final String FIREBASE_CUSTOM_TOKEN_KEY = "AUTH_TOKEN";
    /**
     * Read by isHereRoutingEnabled, which counts anything but exactly "N" as on. It is also the
     * prefix of the per-package HERE key names that hereKey and initHereSdk build.
     */
    public static final String MAPS_BY_HERE_KEY = "MAPS_BY_HERE";
    public static final String FACEBOOK_APP_ID_KEY = "FACEBOOK_APPID";
    public static final String LINK_FORGET_PASS_KEY = "LINK_FORGET_PASS_PAGE_DRIVER";
    public static final String LINK_SIGN_UP_KEY = "LINK_SIGN_UP_PAGE_DRIVER";
    public static final String GOOGLE_SENDER_ID_KEY = "APP_GCM_SENDER_ID";
    public static final String MOBILE_VERIFICATION_ENABLE_KEY = "MOBILE_VERIFICATION_ENABLE";
    public static final String LIST_CURRENCY_KEY = "CURRENCYLIST";
    public static final String GOOGLE_MAP_LANGUAGE_CODE_KEY = "GOOGLE_MAP_LANG_CODE";
    public static final String REFERRAL_SCHEME_ENABLE_KEY = "REFERRAL_SCHEME_ENABLE";
    public static final String SITE_TYPE_KEY = "SITE_TYPE";
    /**
     * Holds a JSON object of labels that AppUtils.translate parses and caches until the stored
     * text changes.
     */
    public static final String LANGUAGE_LABELS_KEY = "LANGUAGE_LABELS";
    /**
     * supportsFinnish searches this list's raw text for the quoted code "fi"; the list is not
     * parsed.
     */
    public static final String LIST_LANGUAGES_KEY = "LANGUAGE_LIST";
    /**
     * isCountryMatch compares this value with RTL_LANGUAGE_TYPE, ignoring case, so "rtl" and "RTL"
     * match too.
     */
    public static final String LANGUAGE_TYPE_KEY = "LANGUAGE_TYPE";
    /**
     * getLocale falls back to this code when the driver chose no language of their own.
     */
    public static final String LANGUAGE_CODE_KEY = "LANGUAGE_CODE";
    public static final String LANGUAGE_TITLE_KEY = "LANGUAGE_TITLE";
    public static final String CURRENCY_NAME_KEY = "CURRENCY_NAME";
    public static final String FACEBOOK_LOGIN_KEY = "FACEBOOK_LOGIN";
    public static final String GOOGLE_LOGIN_KEY = "GOOGLE_LOGIN";
    public static final String TWITTER_LOGIN_KEY = "TWITTER_LOGIN";
    public static final String DEFAULT_COUNTRY_KEY = "DEFAULT_COUNTRY";
    public static final String DEFAULT_COUNTRY_CODE_KEY = "DEFAULT_COUNTRY_CODE";
    public static final String DEFAULT_PHONE_CODE_KEY = "DEFAULT_PHONE_CODE";
    public static final String TRIP_DURATION_KEY = "TRIP_DURATION";
    /**
     * Read as a flag, so only Y, Yes, true or 1 turn trip tracking on; an unset key means off.
     */
    public static final String TRIP_TRACKING_KEY = "TRIP_TRACKING";
    public static final String OFFLINE_ALERT_ENABLED = "OFFLINE_ALERT_ENABLED";
    public static final String ASSIGNED_NOTIFY_TIME = "ASSIGNED_NOTIFY_TIME";
    public static final String UNASSIGNED_NOTIFY_TIME = "UNASSIGNED_NOTIFY_TIME";
    /** LANGUAGE_TYPE_KEY's value for a language written right to left. */
    public static final String RTL_LANGUAGE_TYPE = "Rtl";

    /** Set once the HERE SDK engine is up. */
    public static boolean hereSdkInitialized = false;
}
