/*
 * Exposes a logger named ReadersInfoLoader as Log.readersInfoLoader, created on first use.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

private val readersInfoLoaderDelegate = lazy { Log.get("ReadersInfoLoader") }

internal val Log.Companion.readersInfoLoader: Log
    get() = readersInfoLoaderDelegate.value
