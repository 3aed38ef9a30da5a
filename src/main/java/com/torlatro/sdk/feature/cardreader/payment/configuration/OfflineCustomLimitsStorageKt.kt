/*
 * Holds the preferences file name and the -1 sentinel for a missing limit.
 */
@file:JvmName("OfflineCustomLimitsStorageKt")

package com.torlatro.sdk.feature.cardreader.payment.configuration

internal const val PREF_NAME = "zalsaVel-SDK-Offline-Custom-Limits"

internal const val NO_LIMIT = -1L
