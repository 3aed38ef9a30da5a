/*
 * Contract for the source of per-reader update phases. Empty means no reader needs a notification.
 * HasUpdates lists one entry for each reader that is updating, rebooting or has just finished.
 * invoke returns the default implementation bound to the given readers manager.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal interface UpdateNotificationStateObserver {
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Empty : State()
        class HasUpdates(val notifications: List<UpdateNotificationState>) : State()
    }

    companion object {
        operator fun invoke(
            readersManager: ReadersManager,
            eventsLoop: EventsLoop
        ): UpdateNotificationStateObserver =
            UpdateNotificationStateObserverImpl(readersManager, eventsLoop)
    }
}
