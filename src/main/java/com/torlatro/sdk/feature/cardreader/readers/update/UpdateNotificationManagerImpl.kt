/*
 * Collapses the per-reader update phases into one notification, following one reader at a time. It
 * subscribes to UpdateNotificationStateObserver on the given loop. Each onNext reduces the new
 * list against the current state and mirrors the result into notificationState. mutate, passed to
 * MutableState.create with old and new values, asks the linker to publish or unpublish on
 * transitions. A finished update is posted directly as a separate notification.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactory.Type
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager.State.Active
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager.State.Inactive
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager.State as UpdateState
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationStateObserver.State as NotificationState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class UpdateNotificationManagerImpl(
    private val factory: NotificationFactory,
    private val manager: NotificationManagerWrapper,
    private val linker: UpdateNotificationWorkerLinker,
    observer: UpdateNotificationStateObserver,
    eventsLoop: EventsLoop,
) : UpdateNotificationManager, StateObserver<NotificationState> {
    /**
     * state starts Inactive while the flow starts at Init, so flow collectors can tell that no
     * reduction has run yet.
     */
    override val state: MutableState<UpdateState> = MutableState.create(UpdateState.Inactive, this::mutate)
    private val _notificationState = MutableStateFlow<UpdateState>(UpdateState.Init)
    override val notificationState: StateFlow<UpdateState> = _notificationState

    init {
        observer.state.addObserver(this, eventsLoop)
    }

    override fun onNext(state: NotificationState) {
        this.state.update {
            reduce(it, state).also {
                // Setting the flow inside the update block makes it receive exactly the value
                // being stored.
                _notificationState.value = it
            }
        }
    }

    internal fun mutate(old: UpdateState, new: UpdateState) {
        // A new builder object counts as a change by identity, so each progress step (e.g. 40 to
        // 41, which calls factory.create again) republishes. Unpublish fires only on the first
        // move into Inactive.
        if (new is Active && (old !is Active || new.notification !== old.notification)) {
            linker.action(UpdateNotificationWorkerLinker.Action.Publish)
        } else if (new is Inactive && old !is Inactive) {
            linker.action(UpdateNotificationWorkerLinker.Action.Unpublish)
        }
    }

    /**
     * Empty gives Inactive. Otherwise it keeps following the reader already shown by its tag and
     * falls back to the first entry when that reader is gone or none was shown. HasUpdates lists
     * built by the shown observer are never empty and hold no NotUpdating entries.
     */
    internal fun reduce(current: UpdateState, notificationState: NotificationState): UpdateState {
        if (notificationState !is NotificationState.HasUpdates) {
            return UpdateState.Inactive
        }
        val readerState = when (current) {
            is Active -> notificationState.notifications.firstOrNull { current.tag == it.tag }
            is Inactive, UpdateState.Init -> null
        }
            ?: notificationState.notifications.first()
        return when (readerState) {
            is UpdateNotificationState.NotUpdating -> throw AssertionError()
            is UpdateNotificationState.InProgress -> Active(
                readerState.tag,
                factory.create(
                    Type.ReaderUpdating(readerState.progress)
                )
            )
            is UpdateNotificationState.Rebooting ->
                Active(
                    readerState.tag,
                    factory.create(Type.ReaderBooting)
                )
            is UpdateNotificationState.Success -> {
                // This branch has a side effect inside state.update: returning Inactive withdraws
                // the progress notification, and the success notice is posted separately.
                Inactive.also {
                    manager.notify(
                        NOTIFICATION_ID,
                        factory.create(Type.UpdateSuccess)
                    )
                }
            }
        }
    }

    companion object {
        /**
         * A fixed id makes a later success notice replace an earlier one.
         */
        private const val NOTIFICATION_ID = -14125123
    }
}
