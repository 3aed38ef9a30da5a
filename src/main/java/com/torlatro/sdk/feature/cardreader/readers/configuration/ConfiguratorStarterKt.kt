/*
 * Holds retry limits, a log tag, and the list of configurator errors grouped together as network
 * errors.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

private const val MAX_ATTEMPTS = 10
private const val RETRY_TIMEOUT_SEC = 30L
private const val STARTER_TAG = "ReaderConfiguratorStarter"

internal val networkErrors = listOf(
    ReaderConfigurator.Error.NetworkError,
    ReaderConfigurator.Error.UnsupportedConversation,
    ReaderConfigurator.Error.EmptyResponse,
    ReaderConfigurator.Error.EmptyPayload,
    ReaderConfigurator.Error.BackendError
)
