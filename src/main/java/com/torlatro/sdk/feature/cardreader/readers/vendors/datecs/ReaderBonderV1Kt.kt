/*
 * Lazily creates the DatecsV1Bonder logger, which logs V1 bonder transitions.
 */
@file:JvmName("ReaderBonderV1Kt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.DatecsV1Bonder by lazy { Log.get("DatecsV1Bonder") }
