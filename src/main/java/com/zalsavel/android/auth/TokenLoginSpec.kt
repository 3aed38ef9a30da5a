/*
 * Holds tokens or a refresh token for a login without the browser.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.OAuthTokens

/**
 * Logs in with tokens that the host app already holds: [tokens] are kept as they are, else new ones
 * are asked for with [refreshToken].
 */
class TokenLoginSpec private constructor(val refreshToken: String?, val tokens: OAuthTokens?) : LoginSpec {

    /**
     * Both values may stay null; build doesn't check them, and the login then fails because no
     * refresh token was given.
     */
    class Builder {
        private var refreshToken: String? = null
        private var tokens: OAuthTokens? = null

        fun setRefreshToken(refreshToken: String?) = apply { this.refreshToken = refreshToken }

        fun setTokens(tokens: OAuthTokens?) = apply { this.tokens = tokens }

        fun build() = TokenLoginSpec(refreshToken, tokens)
    }

    companion object {
        fun builder() = Builder()
    }
}
