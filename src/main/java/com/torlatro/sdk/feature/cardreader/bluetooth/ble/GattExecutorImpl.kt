/*
 * Runs GATT operations one at a time on a single Handler. execute and complete both post to the
 * handler, so the queue and the running flag change only on its thread. runNext then drains
 * operations until one of them starts.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.os.Handler

/**
 * Runs GATT operations one at a time on the connection's thread: the platform takes a new
 * operation only once the previous one has reported back.
 */
internal interface GattExecutor {
    /**
     * [operation] returns whether it started; one that did not start frees the queue at once.
     */
    fun execute(operation: () -> Boolean)

    /**
     * The running operation reported back.
     */
    fun complete()

    fun post(action: () -> Unit)

    /**
     * Drops the queue and ends the thread.
     */
    fun shutdown()
}

internal class GattExecutorImpl(private val handler: Handler) : GattExecutor {
    // Touched only on the handler's thread.
    private val operations = ArrayDeque<() -> Boolean>()
    /**
     * True from the moment an operation starts until its complete is handled.
     */
    private var isRunning = false

    override fun execute(operation: () -> Boolean) {
        handler.post {
            operations.addLast(operation)
            runNext()
        }
    }

    override fun complete() {
        handler.post {
            isRunning = false
            runNext()
        }
    }

    override fun post(action: () -> Unit) {
        handler.post(action)
    }

    override fun shutdown() {
        handler.post { operations.clear() }
        // quitSafely still runs messages that are already due, so the clear above runs before the
        // looper stops; posts made afterwards are dropped.
        handler.looper.quitSafely()
    }

    private fun runNext() {
        while (!isRunning) {
            val operation = operations.removeFirstOrNull() ?: return
            // A false result leaves isRunning false, so the loop goes on to the next operation.
            isRunning = operation()
        }
    }
}
