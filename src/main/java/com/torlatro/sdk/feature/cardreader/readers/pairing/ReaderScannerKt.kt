/*
 * Holds the constants shared by reader scanning: a name prefix, the DatecsV1 Bluetooth class, the
 * DatecsV2 and DatecsV3 service UUIDs, a timeout, and a named logger.
 */
@file:JvmName("ReaderScannerKt")

package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log
import java.util.UUID

private const val ZALSAVEL_NAME_PREFIX = "zalsaVel"
internal const val BLUETOOTH_CLASS_DATECS_V1 = 0x1F00
/**
 * This UUID is built from its most and least significant 64-bit halves, while the V3 one is parsed
 * from text.
 */
internal val DATECS_V2_MAIN_SERVICE_UUID = UUID(5009019170844404319L, 3045458486284692145L)

internal val DATECS_V3_MAIN_SERVICE_UUID = UUID.fromString("45839C65-9F4D-6A5F-2A43-A45B9532AAB4")

/**
 * The logger is created on first access and then reused.
 */
internal val Log.Companion.readerScanner by lazy { Log.get("ReaderScanner") }

private const val CHECK_BLUETOOTH_TIMEOUT_MS = 500L
