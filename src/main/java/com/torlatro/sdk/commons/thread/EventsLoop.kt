/*
 * Defines a loop for posting, scheduling and cancelling tagged work, and builds Android
 * Handler-backed loops: main on the main looper and a lazily started background thread. A named
 * loop is returned before its handler exists; the handler is attached from the thread's
 * looper-prepared callback.
 */
package com.torlatro.sdk.commons.thread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher

interface EventsLoop {
    fun post(action: () -> Unit)

    fun schedule(
        tag: String,
        delay: Long,
        timeUnit: TimeUnit,
        action: () -> Unit
    )

    fun cancel(tag: String)

    fun asDispatcher(): CoroutineDispatcher

    companion object {
        /**
         * The implementation receives an uptime-millis clock, the SDK level and an optional
         * handler.
         */
        private fun create(handler: Handler?): EventsLoopImpl {
            return EventsLoopImpl(
                { SystemClock.uptimeMillis() },
                Build.VERSION.SDK_INT,
                handler
            )
        }

        val main: EventsLoop by lazy {
            create(Handler(Looper.getMainLooper()))
        }

        val background: EventsLoop by lazy { create("background") }

        fun create(name: String): EventsLoop {
            val result = create(null)

            // the handler is attached once the thread's looper is prepared
            MonitoredThreads.handlerThread(name) { looper ->
                result.initHandler(Handler(looper))
            }.start()

            return result
        }
    }
}
