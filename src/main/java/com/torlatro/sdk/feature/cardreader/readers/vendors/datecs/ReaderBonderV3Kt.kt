@file:JvmName("ReaderBonderV3Kt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

/**
 * Lazily created logger for the V3 bonder, tagged "DatecsV3Bonder".
 */
internal val Log.Companion.datecsV3Bonder by lazy { Log.get("DatecsV3Bonder") }
