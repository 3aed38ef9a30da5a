/*
 * Per-model helpers for configuration, covering the backend URL path, whether configuration can be
 * skipped, and a shared logger. Also decides whether a cached ReaderConfiguration is still fresh
 * enough to reuse.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import java.util.concurrent.TimeUnit

private const val SIZE_CHUNK_BIG = 1900
private val CONFIGURATION_CACHE_LIFETIME = TimeUnit.DAYS.toMillis(1)

/**
 * Created on first access and shared through Log.readerConfigurator.
 */
private val readerConfiguratorDelegate by lazy { Log.get("ReaderConfigurator") }

private const val URL_DATECS_CONFIG = "datecs/config"
private const val CONTEXT_START_CRYPTOGRAPHIC_SESSION = "scs"

internal fun ReaderModel.configurationUrl(): String = when (this) {
    ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1 -> URL_DATECS_CONFIG
}

internal val ReaderModel.canSkipConfiguration
    get() = when (this) {
        ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1 -> true
    }

val Log.Companion.readerConfigurator get() = readerConfiguratorDelegate

/**
 * Fresh only if the configuration is less than one day old and was made for the same software and
 * firmware versions.
 */
internal fun ReaderConfiguration.isUpToDate(currentTime: Long, info: ReaderSoftwareInfo): Boolean {
    // A clock earlier than the stored timestamp counts as stale rather than fresh.
    if (currentTime < timestamp) return false
    // For example, with timestamp 1000 and currentTime 86,401,000, the age equals the 86,400,000
    // ms lifetime, so this returns false.
    if (currentTime - timestamp >= CONFIGURATION_CACHE_LIFETIME) return false
    if (info.softwareVersionName != softwareVersion) return false
    if (info.firmwareVersion != firmwareVersion) return false
    return true
}
