/*
 * Watches each registered reader's state and, while it stays in DatecsReader.State.DeepSleep,
 * sends CheckSleep every five seconds. Every state change first cancels that reader's pending
 * check, so polling stops once the reader leaves deep sleep and starts again when it returns.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.concurrent.TimeUnit

/**
 * While a Datecs reader is in deep sleep, asks it every few seconds whether it woke up, so that it
 * reconnects as soon as it does.
 */
internal class DatecsSleepMonitor(private val eventsLoop: EventsLoop) : ReaderStateManager {
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // One task name per tag, so both the cancel in onNext and the one in forget reach the
        // pending check.
        val task = "sleep-check-$tag"
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                eventsLoop.cancel(task)
                if (state is DatecsReader.State.DeepSleep) check(reader, task)
            }
        }
        synchronized(this) {
            // A tag can be registered once until forget; a second register throws.
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    private fun check(reader: Reader, task: String) {
        // Each run sends the command and then schedules the next, forming a chain that only a
        // cancel of this task name ends.
        eventsLoop.schedule(task, CHECK_INTERVAL_SEC, TimeUnit.SECONDS) {
            reader.command(DatecsReaderCommand.CheckSleep)
            check(reader, task)
        }
    }

    override fun forget(tag: String) {
        val (reader, observer) = synchronized(this) { observers.remove(tag) } ?: return
        reader.state.removeObserver(observer)
        eventsLoop.cancel("sleep-check-$tag")
    }

    private companion object {
        const val CHECK_INTERVAL_SEC = 5L
    }
}
