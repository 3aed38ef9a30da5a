package app.coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch
import kotlin.coroutines.ContinuationInterceptor

/**
 * Runs [block] and blocks the calling thread until it completes, going on waiting when the wait is interrupted.
 */
fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T {
    // Clears a pending interrupt of the calling thread before blocking.
    Thread.interrupted()
    return kotlinx.coroutines.runBlocking {
        // Never null here, since runBlocking always installs an event loop as the interceptor.
        val contextInterceptor = coroutineContext[ContinuationInterceptor]!!
        val deferred = CompletableDeferred<T>()
        // UNDISPATCHED starts block at once on this thread, and GlobalScope keeps it from being a
        // child, so an interrupted wait never cancels it.
        GlobalScope.launch(contextInterceptor, CoroutineStart.UNDISPATCHED) {
            deferred.completeWith(runCatching { block() })
        }
        while (!deferred.isCompleted) {
            try {
                // The inner event loop shares the interceptor, so block's continuations keep
                // running; an interrupt throws out of it and the loop waits again.
                return@runBlocking kotlinx.coroutines.runBlocking(contextInterceptor) {
                    deferred.await()
                }
            } catch (e: InterruptedException) {
                // Interrupted while waiting: wait again.
            }
        }
        // Rethrows the failure that runCatching captured.
        deferred.getCompleted()
    }
}
