/*
 * Wraps a greenrobot EventBus behind one injected singleton that forwards posting, registration
 * and sticky-event calls to the bus. The wrapper registers itself at construction so that its
 * logEvent subscriber sees posted events. waitForOneOffEventsWithTimeout registers a temporary
 * subscriber and suspends until a listed event class arrives or the timeout passes. It unregisters
 * that subscriber on both paths.
 */
package com.fenvevo.base.common.eventbus

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Deprecated("This is here to allow smooth migration from EventBus")
@Singleton
class EventBusWrapper @Inject constructor(private val eventBus: EventBus) {

    init {
        "Initializing with eventBus=$eventBus"
        eventBus.register(this)
    }

    fun <T> getStickyEvent(eventClass: Class<T>): T? {
        "getStickyEvent() called with: eventClass = $eventClass"
        return eventBus.getStickyEvent(eventClass)
    }

    fun isRegistered(subscriber: Any): Boolean {
        val result = eventBus.isRegistered(subscriber)

        "$subscriber is registered = $result"

        return result
    }

    /**
     * ASYNC delivers on a separate background thread, so this subscriber does not hold up the
     * thread that posts.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun logEvent(event: Any) {
        val eventName = event.javaClass.simpleName
        "$eventName event posted, details: $event"
    }

    fun postEvent(event: Any) {
        "postEvent() called with: event = $event"
        eventBus.post(event)
    }

    fun postStickyEvent(event: Any) {
        "postStickyEvent() called with: event = $event"
        // The bus keeps the latest sticky event per class until it is removed, and getStickyEvent
        // returns that event.
        eventBus.postSticky(event)
    }

    fun register(subscriber: Any) {
        "register() called with: subscriber = $subscriber"
        eventBus.register(subscriber)
    }

    fun removeAllStickyEvents() {
        eventBus.removeAllStickyEvents()
    }

    fun removeStickyEvent(event: Any) {
        "removeStickyEvent() called with: event = $event"
        eventBus.removeStickyEvent(event)
    }

    fun unregister(subscriber: Any) {
        "unregister() called with: subscriber = $subscriber"
        eventBus.unregister(subscriber)
    }

    /**
     * With timeoutMs = 500 and classes = [A], a posted B is ignored and an A posted within 500 ms
     * is returned. If no A arrives, the call returns null after 500 ms.
     */
    suspend fun waitForOneOffEventsWithTimeout(timeoutMs: Long, vararg classes: Class<*>): Any? {
        // Declared outside the timeout block so the listener can still be unregistered once
        // withTimeoutOrNull has given up.
        var subscriber: Any? = null
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val listener = object {
                    @Subscribe(threadMode = ThreadMode.MAIN)
                    fun onEvent(event: Any) {
                        // Compares exact classes, so an instance of a subclass of a listed class
                        // does not match.
                        if (classes.contains(event.javaClass)) {
                            // Unregistering before resuming keeps later matching events from
                            // reaching a listener whose continuation is already resumed.
                            unregister(this)
                            cont.resumeWith(Result.success(event))
                        }
                    }
                }

                subscriber = listener

                register(listener)

                // Runs on cancellation, including the timeout, and takes the listener off the bus.
                cont.invokeOnCancellation {
                    unregister(listener)
                    cont.resumeWith(Result.success(null))
                }
            }
        }.also { result ->
            // On timeout the listener may still be registered
            if (result == null) {
                subscriber?.let(::unregister)
            }
        }
    }
}
