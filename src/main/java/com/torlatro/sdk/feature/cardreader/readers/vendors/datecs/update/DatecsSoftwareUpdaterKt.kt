/*
 * Shared constants for the Datecs updater: the server path, the reboot timeout and batch delay,
 * the timer-name prefixes, and a lazily created "ReaderUpdater" logger exposed on Log's companion.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.util.Log

internal const val URL_DATECS_PAYMENT_UPDATE: String = "datecs/readersoftware/update"
internal const val REBOOT_TIMEOUT_SEC: Long = 2 * 60 // 2 min
internal const val REBOOT_TIMEOUT_TASK: String = "reboot-task-"
internal const val DELAY_TIMEOUT_MS: Long = 750
internal const val DELAY_TIMEOUT_TASK: String = "batch-delay-task-"

private val ReaderUpdater by lazy { Log.get("ReaderUpdater") }
internal val Log.Companion.readerUpdater: Log get() = ReaderUpdater
