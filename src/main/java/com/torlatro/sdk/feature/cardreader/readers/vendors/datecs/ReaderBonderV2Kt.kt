/*
 * Lazily creates the DatecsV2Bonder logger on Log's companion object.
 */
@file:JvmName("ReaderBonderV2Kt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.datecsV2Bonder by lazy { Log.get("DatecsV2Bonder") }
