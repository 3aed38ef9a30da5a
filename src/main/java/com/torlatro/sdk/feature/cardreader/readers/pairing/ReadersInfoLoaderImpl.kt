/*
 * Keeps a reader-list state machine. Actions are reduced into a new state, and each state change
 * runs mutate, which subscribes to or unsubscribes from the readers manager and the
 * connection-availability checker by comparing the old and new state. While subscribed, reports
 * from those two sources come back as internal actions, so the state follows them. A move from
 * Readers to Forgetting sends Forget to the readers manager. Failed is terminal, and an action
 * with no listed transition throws IllegalTransitionException.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * When readerConnectionAvailabilityChecker is null, nothing here produces BluetoothDisabled or
 * ReaderConnectionAvailable, so those transitions happen only if a caller posts them through
 * action.
 */
internal class ReadersInfoLoaderImpl(
    private val eventsLoop: EventsLoop,
    private val readersManager: ReadersManager,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    initialState: ReadersInfoLoader.State = ReadersInfoLoader.State.Initial,
) : ReadersInfoLoader {

    /**
     * Maps manager states to internal actions: Initial is ignored, and Paused and Loading both
     * become Loading. It calls actionInternal directly rather than posting again, so the reduction
     * runs in the same callback.
     */
    private val readersManageObserver = object : StateObserver<ReadersManager.State> {
        override fun onNext(value: ReadersManager.State) {
            when (value) {
                is ReadersManager.State.Initial -> Unit
                is ReadersManager.State.NoUserProfile -> actionInternal(ReadersInfoLoader.Action.Internal.NoUserProfile)
                is ReadersManager.State.Paused -> actionInternal(ReadersInfoLoader.Action.Internal.Loading)
                is ReadersManager.State.Loading -> actionInternal(ReadersInfoLoader.Action.Internal.Loading)
                is ReadersManager.State.Empty -> actionInternal(ReadersInfoLoader.Action.Internal.Empty)
                is ReadersManager.State.HasReaders -> actionInternal(ReadersInfoLoader.Action.Internal.Readers(value.readers))
            }
        }
    }

    /**
     * Unlike the manager observer, this one goes through action, so its result is reduced on a
     * later turn of the events loop.
     */
    private val readerConnectionAvailabilityObserver = object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
        override fun onNext(value: ReaderConnectionAvailabilityChecker.State) {
            when (value) {
                is ReaderConnectionAvailabilityChecker.State.Available -> action(ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable)
                is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> action(ReadersInfoLoader.Action.Internal.BluetoothDisabled)
            }
        }
    }

    /**
     * The mutate callback gets the old and new state and holds all side effects. This keeps reduce
     * pure.
     */
    override val state: MutableState<ReadersInfoLoader.State> =
        MutableState.create(initialState) { old, new -> mutate(old, new) }

    /**
     * Public entry point. Posting to eventsLoop means reduction, logging and mutate side effects
     * all run on that loop, not on the caller's thread.
     */
    override fun action(action: ReadersInfoLoader.Action): Unit = eventsLoop.post {
        actionInternal(action)
    }

    /**
     * An IllegalTransitionException thrown by reduce propagates out of this update.
     */
    private fun actionInternal(action: ReadersInfoLoader.Action) = state.update { current ->
        val new = reduce(current, action)
        Log.readersInfoLoader.d("State: $current -> $new. Action: $action")
        new
    }

    /**
     * Subscriptions are edge-triggered, so moves between listening states keep exactly one
     * observer. For example, Initial→Loading adds both observers. Loading→BluetoothDisabled
     * removes only the manager observer. BluetoothDisabled→Loading re-adds it. Readers→Failed
     * removes both.
     */
    internal fun mutate(old: ReadersInfoLoader.State, state: ReadersInfoLoader.State) {
        if (!getListenToReadersManager(old) && getListenToReadersManager(state)) {
            readersManager.state.addObserver(readersManageObserver, eventsLoop)
        }

        if (getListenToReadersManager(old) && !getListenToReadersManager(state)) {
            readersManager.state.removeObserver(readersManageObserver)
        }

        if (readerConnectionAvailabilityChecker != null) {
            if (!getListenToReaderConnectionAvailability(old) && getListenToReaderConnectionAvailability(state)) {
                readerConnectionAvailabilityChecker.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            }

            if (getListenToReaderConnectionAvailability(old) && !getListenToReaderConnectionAvailability(state)) {
                readerConnectionAvailabilityChecker.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }

        // The tag comes from the new state. Forgetting→Forgetting never re-sends, because that
        // edge requires old to be Readers.
        if (old is ReadersInfoLoader.State.Readers && state is ReadersInfoLoader.State.Forgetting) {
            readersManager.action(ReadersManager.Action.Forget(state.tag))
        }
    }

    /**
     * The manager is observed in every state except Initial, BluetoothDisabled and Failed.
     */
    private fun getListenToReadersManager(state: ReadersInfoLoader.State): Boolean = when (state) {
        is ReadersInfoLoader.State.Initial -> false
        is ReadersInfoLoader.State.BluetoothDisabled -> false
        is ReadersInfoLoader.State.Loading -> true
        is ReadersInfoLoader.State.Empty -> true
        is ReadersInfoLoader.State.Readers -> true
        is ReadersInfoLoader.State.Forgetting -> true
        is ReadersInfoLoader.State.Failed -> false
    }

    /**
     * This matches the manager table except that BluetoothDisabled also listens. That lets an
     * Available report move it back to Loading.
     */
    private fun getListenToReaderConnectionAvailability(state: ReadersInfoLoader.State): Boolean = when (state) {
        is ReadersInfoLoader.State.Initial -> false
        is ReadersInfoLoader.State.BluetoothDisabled -> true
        is ReadersInfoLoader.State.Loading -> true
        is ReadersInfoLoader.State.Empty -> true
        is ReadersInfoLoader.State.Readers -> true
        is ReadersInfoLoader.State.Forgetting -> true
        is ReadersInfoLoader.State.Failed -> false
    }

    /**
     * Each branch smart-casts current, so the call resolves to the overload for that subtype.
     * Adding a State subtype needs a new branch here and a new overload.
     */
    private fun reduce(current: ReadersInfoLoader.State, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = when (current) {
        is ReadersInfoLoader.State.Initial -> reduce(current, action)
        is ReadersInfoLoader.State.BluetoothDisabled -> reduce(current, action)
        is ReadersInfoLoader.State.Loading -> reduce(current, action)
        is ReadersInfoLoader.State.Empty -> reduce(current, action)
        is ReadersInfoLoader.State.Readers -> reduce(current, action)
        is ReadersInfoLoader.State.Forgetting -> reduce(current, action)
        is ReadersInfoLoader.State.Failed -> reduce(current, action)
    }

    /**
     * Only Start or Stop is accepted before loading begins. Any other action throws.
     */
    private fun reduce(current: ReadersInfoLoader.State.Initial, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Start -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the checker to report availability. Repeated BluetoothDisabled reports are
     * absorbed.
     */
    private fun reduce(current: ReadersInfoLoader.State.BluetoothDisabled, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> current
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        else -> throw IllegalTransitionException(current, action)
    }

    private fun reduce(current: ReadersInfoLoader.State.Loading, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> ReadersInfoLoader.State.BluetoothDisabled
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> current
        is ReadersInfoLoader.Action.Internal.Loading -> current
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Empty -> ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Forget is a no-op here because there is nothing to forget.
     */
    private fun reduce(current: ReadersInfoLoader.State.Empty, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> ReadersInfoLoader.State.BluetoothDisabled
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> current
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Loading -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.Empty -> current
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Forget -> current
        else -> throw IllegalTransitionException(current, action)
    }

    private fun reduce(current: ReadersInfoLoader.State.Readers, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> ReadersInfoLoader.State.BluetoothDisabled
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> current
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Loading -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.Empty -> ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Forget -> {
            // For example, with readers tagged A and B, Forget(C) keeps the state and nothing
            // reaches the manager. Forget(A) yields Forgetting(A, readers), and mutate then sends
            // Forget(A).
            if (current.readers.none { it.tag == action.tag }) {
                current
            } else {
                ReadersInfoLoader.State.Forgetting(action.tag, current.readers)
            }
        }
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Forgetting ends on the manager's next report. A Forget while one is pending keeps the state.
     */
    private fun reduce(current: ReadersInfoLoader.State.Forgetting, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> ReadersInfoLoader.State.BluetoothDisabled
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> current
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Loading -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.Empty -> ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Forget -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Every action, including Start, leaves Failed unchanged without throwing. Because mutate
     * removes both observers on entry, no further reports arrive.
     */
    private fun reduce(current: ReadersInfoLoader.State.Failed, action: ReadersInfoLoader.Action): ReadersInfoLoader.State = current

    /**
     * This extends AssertionError, which is an Error, so a catch of Exception does not catch it.
     */
    class IllegalTransitionException(state: ReadersInfoLoader.State, action: ReadersInfoLoader.Action) :
        AssertionError("Invalid action $action in state $state")
}
