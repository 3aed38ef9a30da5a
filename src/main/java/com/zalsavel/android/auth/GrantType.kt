package com.zalsavel.android.auth

/**
 * An enum containing the valid grant types.
 */
enum class GrantType(internal val value: String) {
    /**
     * Used in OAuth2's authorization code grant flow.
     */
    AUTHORIZATION_CODE("authorization_code"),
    /**
     * Used to refresh an access token with a refresh token.
     */
    TOKEN("refresh_token"),
    /**
     * Used to get an access token using a username/email and password.
     */
    PASSWORD("password"),
    /**
     * Used to get an access token using an one time token.
     */
    ONE_TIME_TOKEN("one_time_token"),
    /**
     * The string value, not the enum name, is what gets sent; TOKEN, for instance, carries
     * refresh_token.
     */
    ADMIN("admin")
}
