/*
 * Turns rpcActions into backend requests in three stages. The caller's thread registers the
 * listener and builds the JSON and the token, a single worker thread sends the request, and the
 * main thread hands the resulting event to the listener registered for that action. Both the
 * caller's thread and the main thread use the listener map, so every access to it locks the map.
 */
package com.fenvevo.merchant.reader.network

import android.os.Handler
import android.os.Looper
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcException
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcReaderClient
import com.fenvevo.merchant.reader.network.rpcActions.rpcAction
import com.fenvevo.merchant.reader.network.rpcEvents.rpcEvent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Sends the module's JSON-RPC calls to the backend's API, one at a time off the main thread, with
 * the session's access token; each answer goes to the listener of its call on the main thread.
 */
@Singleton
class rpcReaderManager @Inject constructor(
    private val client: JsonRpcReaderClient,
    private val environmentHandler: EnvironmentHandler,
    private val identityModel: IdentityModel,
) {
    /**
     * A single thread, so requests go out in the order they were posted and never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Delivers answers on the main thread, so listeners can touch the UI.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The first request gets id 1.
     */
    private val requestIds = AtomicInteger()

    /**
     * Keyed by the action object itself. Posting the same instance again before its answer arrives
     * replaces the first listener, and the first answer then consumes it.
     */
    private val responseListeners = mutableMapOf<rpcAction, (rpcEvent) -> Unit>()

    @JvmOverloads
    fun postAction(action: rpcAction, onResponse: ((rpcEvent) -> Unit)? = null) {
        // Registered before the task is queued, so the listener is always in place before its
        // answer can be delivered. With no listener, the answer is dropped.
        onResponse?.let { synchronized(responseListeners) { responseListeners[action] = it } }
        // The token is read now, at post time, not when the request is sent. With no token, the
        // request goes out without authorization.
        val authorization = identityModel.accessToken?.let { "Bearer $it" }
        val postData = action.toJson(requestIds.incrementAndGet())
        executor.execute {
            val event = try {
                action.createEvent(
                    client.doJSONRequest(postData, action.host, action.function, environmentHandler.apiTriangleUrl, authorization),
                    null,
                )
            } catch (e: JsonRpcException) {
                // Only a JsonRpcException becomes an error event. Any other exception ends the
                // task, and no event is delivered.
                action.createEvent(null, e)
            }
            mainHandler.post {
                // The listener is removed under the lock but invoked outside it. A listener that
                // was cleared in the meantime gets nothing.
                synchronized(responseListeners) { responseListeners.remove(action) }?.invoke(event)
            }
        }
    }

    /** Answers still on their way are dropped. */
    fun clearResponseListeners() {
        // Requests already queued are still sent; only their listeners are dropped.
        synchronized(responseListeners) { responseListeners.clear() }
    }
}
