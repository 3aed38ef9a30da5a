package com.torlatro.sdk.core.network

/**
 * Header name/value pairs declaring API version 22; each pair becomes one header.
 */
val API_VERSION_HEADERS: List<Pair<String, String>> = listOf("API-Version" to "22")
