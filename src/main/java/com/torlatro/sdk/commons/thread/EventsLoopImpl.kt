/*
 * Runs actions one after another on one Android Handler, keeping them queued in order until the
 * handler exists. It also offers tagged delayed actions and a coroutine dispatcher over the same
 * queue. All access to the handler goes through one lock, which keeps queued and new actions in
 * posting order.
 */
package com.torlatro.sdk.commons.thread

import android.os.Build
import android.os.Handler
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Runnable

/**
 * Runs actions in order on the handler's thread. Actions posted before [initHandler] wait, in
 * order, until the handler is there. [clock] is the handler's uptime clock, so scheduled actions
 * run at clock() + delay.
 */
internal class EventsLoopImpl(
    private val clock: () -> Long,
    private val sdkInt: Int,
    private var handler: Handler?
) : EventsLoop {

    private val pending = mutableListOf<(Handler) -> Unit>()

    /**
     * One token per tag, so [cancel] removes every action scheduled under that tag.
     */
    private val tokens = mutableMapOf<String, Any>()

    /**
     * Coroutines using this dispatcher resume through post, so they run on the loop in order with
     * every other action.
     */
    private val dispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            post { block.run() }
        }
    }

    /**
     * Hands the waiting actions to [handler] in order. Everything is handed over under the lock, so
     * an action posted meanwhile can't overtake a waiting one.
     */
    fun initHandler(handler: Handler) = synchronized(this) {
        this.handler = handler
        pending.forEach { it(handler) }
        pending.clear()
    }

    private fun withHandler(block: (Handler) -> Unit) {
        synchronized(this) {
            val handler = handler
            if (handler == null) pending.add(block) else block(handler)
        }
    }

    override fun post(action: () -> Unit) = withHandler { it.post(action) }

    override fun schedule(tag: String, delay: Long, timeUnit: TimeUnit, action: () -> Unit) {
        // The token is made once per tag and reused, so every action ever scheduled under a tag
        // shares it.
        val token = synchronized(this) { tokens.getOrPut(tag) { Any() } }
        val delayMs = timeUnit.toMillis(delay)
        withHandler {
            // From API 28 postDelayed takes the token; before that postAtTime takes it with an
            // absolute time, so a clock at 5000 and a 2 s delay run at 7000.
            if (sdkInt >= Build.VERSION_CODES.P) {
                it.postDelayed(action, token, delayMs)
            } else {
                it.postAtTime(action, token, clock() + delayMs)
            }
        }
    }

    override fun cancel(tag: String) {
        val token = synchronized(this) { tokens[tag] } ?: return
        // An unknown tag cancels nothing; before the handler exists, the removal waits behind the
        // scheduled actions, so it still clears them once they are handed over.
        withHandler { it.removeCallbacksAndMessages(token) }
    }

    override fun asDispatcher(): CoroutineDispatcher = dispatcher
}
