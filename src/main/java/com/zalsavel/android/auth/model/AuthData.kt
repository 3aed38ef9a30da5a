/*
 * Pairs OAuth tokens with a UserConfig in one immutable value that holds both.
 */
package com.zalsavel.android.auth.model

import com.torlatro.android.entities.UserConfig

data class AuthData(
        val tokens: OAuthTokens,
        val userConfig: UserConfig)
