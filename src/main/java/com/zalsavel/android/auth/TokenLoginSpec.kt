package com.zalsavel.android.auth

/**
 * Logs in with a refresh token that the host app already holds.
 */
class TokenLoginSpec private constructor(val refreshToken: String?) : LoginSpec {

    class Builder {
        private var refreshToken: String? = null

        fun setRefreshToken(refreshToken: String?) = apply { this.refreshToken = refreshToken }

        fun build() = TokenLoginSpec(refreshToken)
    }

    companion object {
        fun builder() = Builder()
    }
}
