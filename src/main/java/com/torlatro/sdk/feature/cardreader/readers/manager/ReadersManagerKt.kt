/*
 * Holds lazily created process-wide singletons for the reader feature: two named event loops and a
 * log tag. They are exposed as extension properties on the EventsLoop and Log companions, so
 * callers write EventsLoop.readers or EventsLoop.transport. It also builds the factory that makes
 * per-reader state observers.
 */
@file:JvmName("ReadersManagerKt")

package com.torlatro.sdk.feature.cardreader.readers.manager

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter
import com.torlatro.sdk.commons.util.Log

private val readersLoop by lazy {
    EventsLoop.create("readers-manager")
}

private val transportLoop by lazy {
    EventsLoop.create("readers-transport")
}

private val readersManagerLog: Log by lazy {
    Log["ReadersManager"]
}

/**
 * Each loop is created on the first read of its property. The default lazy delegate is
 * synchronized, so concurrent first reads still share one instance.
 */
internal val EventsLoop.Companion.readers: EventsLoop
    get() = readersLoop
internal val Log.Companion.ReadersManager: Log
    get() = readersManagerLog
internal val EventsLoop.Companion.transport: EventsLoop
    get() = transportLoop

/**
 * Builds the state observer of each paired reader, with one update reporter shared by all.
 */
internal fun readerObserversFactory(
    analytics: Analytics,
    context: Context,
    storage: Storage,
    translations: Translations,
    loop: EventsLoop,
    transactionsManager: TransactionsManager
): (String, CardReaderInfo, Reader) -> CardReaderStateObserver {
    val reporter = ReaderUpdateAnalyticsReporter(analytics)
    return { tag, info, reader ->
        CardReaderStateObserver.create(tag, info, reader, storage.readers, translations, reporter, loop, transactionsManager)
    }
}
