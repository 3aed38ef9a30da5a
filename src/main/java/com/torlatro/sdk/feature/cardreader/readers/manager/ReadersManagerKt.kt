@file:JvmName("ReadersManagerKt")

package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

/**
 * Each loop is created on first access only; readers-manager and readers-transport work use two
 * separate loops.
 */
private val readersLoop by lazy {
    EventsLoop.create("readers-manager")
}

private val transportLoop by lazy {
    EventsLoop.create("readers-transport")
}

private val readersManagerLog: Log by lazy {
    Log["ReadersManager"]
}

internal val EventsLoop.Companion.readers: EventsLoop
    get() = readersLoop
internal val Log.Companion.ReadersManager: Log
    get() = readersManagerLog
internal val EventsLoop.Companion.transport: EventsLoop
    get() = transportLoop
