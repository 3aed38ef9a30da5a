/*
 * Holds the access token, environment URL and optional merchant code.
 */
package com.fenvevo.base.common.network

data class Configuration(
    @Deprecated("")
    val accessToken: String,
    val environmentUrl: String,
    val merchantCode: String?,
)
