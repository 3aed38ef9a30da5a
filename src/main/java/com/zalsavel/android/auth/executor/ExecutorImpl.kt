/*
 * Runs tasks on a background handler and posts each result or thrown error to the main-looper
 * handler. Unit overloads wrap their callback and forward to the generic ones, and execute is
 * schedule with zero delay. A shared atomic counter lets isIdle report when no task is in flight.
 */
package com.zalsavel.android.auth.executor

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.zalsavel.android.auth.handler
import java.util.concurrent.atomic.AtomicInteger

/**
 * The ExecutorImpl is a tool to make it easier to write code to be executed asynchronously.
 */
class ExecutorImpl(
    private val backgroundHandler: Handler = HandlerThread("auth-worker").handler(),
    private val foregroundHandler: Handler = Handler(Looper.getMainLooper())
) : Executor {

    /**
     * Goes up on the worker when a task starts and down on the main thread after its callback
     * runs, so tasks still waiting out their delay are not counted.
     */
    private val runningTasks = AtomicInteger(0)

    override fun execute(task: () -> Unit, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        execute(task, { _: Unit -> onComplete() }, onError)
    }

    override fun executeForeground(task: () -> Unit, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        executeForeground(task, { _: Unit -> onComplete() }, onError)
    }

    override fun schedule(task: () -> Unit, delay: Long, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        schedule(task, delay, { _: Unit -> onComplete() }, onError)
    }

    override fun <T> execute(task: () -> T, onComplete: (T) -> Unit, onError: (Throwable) -> Unit) {
        schedule(task, 0, onComplete, onError)
    }

    override fun <T> executeForeground(task: () -> T, onComplete: (T) -> Unit, onError: (Throwable) -> Unit) {
        // Both the task and onComplete run on the main looper, so an exception from either one
        // reaches onError.
        foregroundHandler.post {
            try {
                val result = task()
                onComplete(result)
            } catch (throwable: Throwable) {
                onError(throwable)
            }
        }
    }

    override fun <T> schedule(task: () -> T, delay: Long, onComplete: (T) -> Unit, onError: (Throwable) -> Unit) {
        backgroundHandler.postDelayed({
            try {
                runningTasks.incrementAndGet()
                val result = task()
                foregroundHandler.post {
                    onComplete(result)
                    // Decrementing only after onComplete keeps isIdle false until the callback has
                    // finished.
                    runningTasks.decrementAndGet()
                }
            } catch (throwable: Throwable) {
                foregroundHandler.post {
                    onError(throwable)
                    runningTasks.decrementAndGet()
                }
            }
        }, delay)
    }

    override fun isIdle(): Boolean {
        return runningTasks.get() == 0
    }
}
