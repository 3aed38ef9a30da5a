/*
 * Defines the public handle on the reader-update notification and exposes its current state both
 * as an SDK State and as a coroutine StateFlow. invoke wires the default implementation. An
 * UpdateNotificationStateObserver on the shared readers EventsLoop feeds per-reader update phases
 * into UpdateNotificationManagerImpl. The implementation posts through NotificationManagerWrapper
 * and publishes or withdraws through UpdateNotificationWorkerLinker.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import kotlinx.coroutines.flow.StateFlow

interface UpdateNotificationManager {

    val state: com.torlatro.sdk.commons.state.State<State>

    val notificationState: StateFlow<State>

    /**
     * Init is only the StateFlow's starting value, and Active holds the tag of the single reader
     * being shown plus its built notification.
     */
    sealed class State {
        object Init : State()
        object Inactive : State()
        class Active(internal val tag: String, internal val notification: NotificationBuilder) : State()
    }

    companion object {
        internal operator fun invoke(
            context: Context,
            readersManager: ReadersManager,
            factory: NotificationFactory
        ): UpdateNotificationManager {
            // The same loop is handed to the observer and the implementation, so both observer
            // callbacks run on it.
            val eventsLoop = EventsLoop.readers
            val stateObserver = UpdateNotificationStateObserver(readersManager, eventsLoop)
            val manager = NotificationManagerWrapper(context)
            val setupWorker = UpdateNotificationWorkerLinker(context)

            return UpdateNotificationManagerImpl(
                factory,
                manager,
                setupWorker,
                stateObserver,
                eventsLoop
            )
        }
    }
}
