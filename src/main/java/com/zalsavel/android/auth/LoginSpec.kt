package com.zalsavel.android.auth

/**
 * How [TorlatroAuth.login] gets the tokens: in the browser or from a refresh token.
 */
sealed interface LoginSpec
