/*
 * Enums whose constants carry the values an authentication trace reports: a status code for each
 * result, a name for each step and type, and a message for each refresh failure.
 */
package com.fenvevo.merchant.reader.identitylib.observability

/*
 * The values of an authentication trace.
 */

/** How an authentication ended, with the span status code it is reported under. */
enum class AuthResult(val statusCode: Int) {
    CANCELLED(0),
    SUCCESS(1),
    ERROR(2),
}

/** The steps of an authentication: the browser (SSO) login and the backend (Cube) login. */
enum class AuthStep(val stepName: String) {
    SSO("sso"),
    CUBE("cube"),
}

/** What an authentication is for. */
enum class AuthType(val typeName: String) {
    LOGIN("login"),
    SIGN_UP("sign_up"),
    AUTO_LOGIN("auto_login"),
}

/** Why a token refresh failed. */
enum class TokenRefreshError(val message: String) {
    /**
     * Each message is fixed text, so these errors carry no detail of the underlying failure.
     */
    Network("The token could not be refreshed without a network connection"),
    InvalidToken("The refresh token was refused"),
    Other("The token refresh failed"),
}
