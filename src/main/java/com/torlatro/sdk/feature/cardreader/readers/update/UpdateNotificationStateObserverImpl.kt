/*
 * Keeps a list of update phases, one per connected reader that needs a notification, by folding
 * each ReadersManager state into the previous list. It registers on the readers state at
 * construction, and each onNext runs reduce inside state.update. Each reader's prior entry with
 * the same tag, or NotUpdating, is advanced by a transition chosen from its
 * ReaderSoftwareUpdateState. Readers ending in NotUpdating are dropped, and an empty result
 * becomes Empty.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager.State as ReadersState
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationState.InProgress
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationState.NotUpdating
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationState.Rebooting
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationState.Success
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationStateObserver.State as NotificationState
import kotlin.math.ceil

internal class UpdateNotificationStateObserverImpl(
    readersManager: ReadersManager,
    eventsLoop: EventsLoop
) : UpdateNotificationStateObserver, StateObserver<ReadersState> {

    override val state: MutableState<NotificationState> =
        MutableState.create(NotificationState.Empty)

    init {
        readersManager.state.addObserver(this, eventsLoop)
    }

    /**
     * A reader that is not Connected resets to NotUpdating from any phase. The per-type branches
     * let Kotlin pick the overload for the concrete current phase.
     */
    private fun reduce(current: UpdateNotificationState, cardReaderState: CardReaderState): UpdateNotificationState =
        when (cardReaderState) {
            is CardReaderState.Connected -> {
                when (current) {
                    is NotUpdating -> reduce(current, cardReaderState.updateState)
                    is InProgress -> reduce(current, cardReaderState.updateState)
                    is Rebooting -> reduce(current, cardReaderState.updateState)
                    is Success -> reduce(current, cardReaderState.updateState)
                }
            }
            else -> NotUpdating(current.tag)
        }

    override fun onNext(readersState: ReadersState) {
        state.update {
            reduce(it, readersState)
        }
    }

    /**
     * From idle, Unknown and UpToDate stay idle. Progress is rounded up, e.g. 41.2 gives 42.
     * Failed is shown as InProgress at 0, which keeps a notification visible.
     */
    private fun reduce(
        current: NotUpdating,
        updateState: ReaderSoftwareUpdateState
    ): UpdateNotificationState = when (updateState) {
        is ReaderSoftwareUpdateState.Unknown -> current
        is ReaderSoftwareUpdateState.UpToDate -> current
        is ReaderSoftwareUpdateState.InProgress -> {
            InProgress(
                current.tag,
                ceil(updateState.progress).toInt()
            )
        }
        is ReaderSoftwareUpdateState.Failed -> InProgress(current.tag, 0)
        is ReaderSoftwareUpdateState.Rebooting -> Rebooting(current.tag)
    }

    /**
     * While updating, Unknown or UpToDate return to NotUpdating without passing through Success.
     */
    private fun reduce(
        current: InProgress,
        updateState: ReaderSoftwareUpdateState
    ): UpdateNotificationState = when (updateState) {
        is ReaderSoftwareUpdateState.Unknown -> NotUpdating(current.tag)
        is ReaderSoftwareUpdateState.UpToDate -> NotUpdating(current.tag)
        is ReaderSoftwareUpdateState.InProgress -> {
            InProgress(
                current.tag,
                ceil(updateState.progress).toInt()
            )
        }
        is ReaderSoftwareUpdateState.Failed -> InProgress(current.tag, 0)
        is ReaderSoftwareUpdateState.Rebooting -> Rebooting(current.tag)
    }

    /**
     * UpToDate after Rebooting is the only way to reach Success. Another Rebooting event keeps the
     * same object, so the manager sees no new builder.
     */
    private fun reduce(
        current: Rebooting,
        updateState: ReaderSoftwareUpdateState
    ): UpdateNotificationState = when (updateState) {
        is ReaderSoftwareUpdateState.Unknown -> NotUpdating(current.tag)
        is ReaderSoftwareUpdateState.UpToDate -> Success(current.tag)
        is ReaderSoftwareUpdateState.InProgress -> {
            InProgress(
                current.tag,
                ceil(updateState.progress).toInt()
            )
        }
        is ReaderSoftwareUpdateState.Failed -> InProgress(current.tag, 0)
        is ReaderSoftwareUpdateState.Rebooting -> current
    }

    /**
     * Success lasts for one readers event, because any next event turns it into NotUpdating and it
     * is filtered out.
     */
    private fun reduce(
        current: Success,
        updateState: ReaderSoftwareUpdateState
    ): UpdateNotificationState = NotUpdating(current.tag)

    /**
     * Entries are matched by tag. A reader with no previous entry starts at NotUpdating, and
     * previous entries whose reader is no longer listed vanish. Example: previous [Rebooting(A)],
     * then A connected and UpToDate gives [Success(A)]; the next event for A gives NotUpdating,
     * which is filtered out and yields Empty.
     */
    private fun onStateChanged(
        current: List<UpdateNotificationState>,
        states: List<CardReaderState>
    ): NotificationState {
        val nStates = states.asSequence()
            .map { cardReaderState ->
                reduce(
                    current.find { it.tag == cardReaderState.tag } ?: NotUpdating(cardReaderState.tag),
                    cardReaderState
                )
            }
            // readers that are not updating need no notification
            .filter { it !is NotUpdating }
            .toList()

        return if (nStates.isEmpty()) {
            NotificationState.Empty
        } else {
            NotificationState.HasUpdates(nStates)
        }
    }

    /**
     * Any readers state other than HasReaders clears every entry at once.
     */
    internal fun reduce(current: NotificationState, readersState: ReadersState): NotificationState =
        when (readersState) {
            is ReadersState.HasReaders -> {
                when (current) {
                    is NotificationState.Empty -> onStateChanged(emptyList(), readersState.readers)

                    is NotificationState.HasUpdates -> onStateChanged(
                        current.notifications,
                        readersState.readers
                    )
                }
            }
            else -> NotificationState.Empty
        }
}
