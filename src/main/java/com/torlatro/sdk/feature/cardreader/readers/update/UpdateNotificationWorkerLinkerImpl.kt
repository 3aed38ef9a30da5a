/*
 * Tracks whether the notification worker should run, as a two-state machine. action passes each
 * Publish or Unpublish through reduce, and mutate, given to MutableState, acts on the old and new
 * state.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationWorkerLinker.Action

internal class UpdateNotificationWorkerLinkerImpl(private val workManagerWrapper: WorkManagerWrapper) : UpdateNotificationWorkerLinker {

    private val state: MutableState<State> = MutableState.create(State.Disconnected, ::mutate)

    override fun action(action: Action) {
        state.update { reduce(it, action) }
    }

    /**
     * Dispatches on the current state to the matching overload; Publish in Connected or Unpublish
     * in Disconnected returns the current state unchanged.
     */
    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Disconnected -> reduce(current, action)
        is State.Connected -> reduce(current, action)
    }

    private fun reduce(current: State.Disconnected, action: Action): State = when (action) {
        is Action.Publish -> State.Connected
        is Action.Unpublish -> current
    }

    private fun reduce(current: State.Connected, action: Action): State = when (action) {
        is Action.Publish -> current
        is Action.Unpublish -> State.Disconnected
    }

    /**
     * Only a transition into Connected enqueues work and only a transition into Disconnected
     * cancels it. For example, Disconnected plus Publish enqueues once, and a second Publish
     * leaves Connected as it is, so neither branch fires.
     */
    internal fun mutate(old: State, next: State) {
        when {
            old !is State.Connected && next is State.Connected -> workManagerWrapper.enqueueWork()
            old !is State.Disconnected && next is State.Disconnected -> workManagerWrapper.cancelWork()
        }
    }

    internal sealed class State {
        object Disconnected : State()
        object Connected : State()
    }
}
