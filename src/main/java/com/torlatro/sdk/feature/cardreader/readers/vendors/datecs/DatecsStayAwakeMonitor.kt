/*
 * Holds one partial wake lock per registered reader, taken while its state is InTransaction or
 * Updating and released on any other state or on forget. Locks are made lazily on the first state
 * seen. They are kept in a map guarded by this monitor's lock, which observer callbacks and forget
 * share.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.os.PowerManager
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

/**
 * Keeps the phone's CPU awake while a reader takes a payment or updates its software, so the
 * conversation with the reader is not cut by the phone falling asleep.
 */
internal class DatecsStayAwakeMonitor(
    private val powerManager: PowerManager,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()
    private val locks = mutableMapOf<String, PowerManager.WakeLock>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                val busy = state is ReaderState.InTransaction || state is ReaderState.Updating
                synchronized(this@DatecsStayAwakeMonitor) {
                    val lock = locks.getOrPut(tag) {
                        // Not reference counted, so however many busy states arrive in a row, one
                        // release frees the lock.
                        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torlatro:reader-$tag")
                            .apply { setReferenceCounted(false) }
                    }
                    // A busy state acquires again with the ten-minute cap; a non-busy state
                    // releases only a lock that is held.
                    if (busy) lock.acquire(MAX_AWAKE_MS) else if (lock.isHeld) lock.release()
                }
            }
        }
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(tag: String) {
        val (reader, observer) = synchronized(this) { observers.remove(tag) } ?: return
        reader.state.removeObserver(observer)
        // The lock leaves the map under the monitor lock and is then released outside it, only if
        // still held.
        synchronized(this) { locks.remove(tag) }?.takeIf { it.isHeld }?.release()
    }

    private companion object {
        /**
         * A lock is never held longer than this, whatever the reader does.
         */
        const val MAX_AWAKE_MS = 10 * 60 * 1000L
    }
}
