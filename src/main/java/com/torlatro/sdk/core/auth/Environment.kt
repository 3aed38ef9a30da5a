package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.BackendEnvironment

/**
 * The production backend, or its UAT variant.
 */
internal fun makeProdEnvironment(isUatMode: Boolean, clientId: String) =
    BackendEnvironment(clientId, if (isUatMode) prodUatFallbackUrls() else prodFallbackUrls())

/**
 * The test backend, or its UAT variant.
 */
internal fun makeTestEnvironment(isUatMode: Boolean, clientId: String) =
    BackendEnvironment(clientId, if (isUatMode) testUatFallbackUrls() else testFallbackUrls())
