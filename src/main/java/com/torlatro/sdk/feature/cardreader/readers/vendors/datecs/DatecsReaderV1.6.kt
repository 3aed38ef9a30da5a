package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.io.IOException

/**
 * Every change to the reader goes through _state: actions and reader responses are reduced against
 * the current ReaderState. Outgoing commands each take the next number from sequence.
 */
internal class DatecsReaderV1 private constructor(
    private val transport: ReaderV1Transport,
    private val sequence: SequenceNumberImpl,
    private val logger: Log,
    private val _state: MutableState<ReaderState>
) : DatecsReader {

    /**
     * Read-only view of _state. toString shows the current value, and equals and hashCode throw,
     * so this view can never be compared or used as a hash key while its value keeps changing.
     */
    private val state: com.torlatro.sdk.commons.state.State<ReaderState> = object : com.torlatro.sdk.commons.state.State<ReaderState> by _state {
        override fun toString(): String = _state.value.toString()
        override fun equals(other: Any?) = throw UnsupportedOperationException()
        override fun hashCode(): Int = throw UnsupportedOperationException()
    }

    /**
     * Thrown as an AssertionError when an action arrives in a state that does not accept it, such
     * as completing an approved transaction that is still attached to the reader.
     */
    class UnexpectedActionForState(current: ReaderState, action: Action): AssertionError(
        "Action $action is not supported in state $current"
    )

    /**
     * Thrown as an AssertionError when a reader response arrives in a state that does not expect
     * it, such as a valid card status outside the states that wait for one.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand): AssertionError(
        "Command $response is not expected in state $current"
    )

    /**
     * Only a matching transaction id moves the state forward. A completion for any other id, or in
     * any other state, leaves the state unchanged.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.CompleteTransaction
    ): ReaderState {
        return when (current) {
            is State.TransactionApproved ->
                if (current.transaction.id == transaction.transactionId) {
                    // An approved transaction can be completed here only if it is detached from
                    // the reader. If it is still attached, the action is rejected.
                    if (!current.isDetachedFromReader) throw UnexpectedActionForState(current, transaction)
                    State.TransactionCompletedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                } else current

            is State.ThankYouMessageShown ->
                if (current.transaction.id == transaction.transactionId) {
                    State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else current

            is State.PaymentCanceledMessageShown ->
                if (current.transaction.id == transaction.transactionId) {
                    State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else current

            else -> current
        }
    }

    private fun reduce(
        current: ReaderState,
        updating: Action.SetUpdating
    ): ReaderState {
        return when (current) {
            is State.Configured ->
                State.SwitchingToUpdating(
                    current.info,
                    current.stats,
                    current.configuration,
                    updating.message
                )

            else -> {
                current.throwIfConnected(updating)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        progress: Action.UpdateSetInProgress
    ): ReaderState {
        // Outside ReaderState.Updating this action is ignored rather than passed to
        // throwIfConnected.
        if (current !is ReaderState.Updating) return current
        return when (current) {
            is State.UpdateStarted -> {
                // Only a Preparing status becomes InProgress. Repeating the action once the update
                // is already InProgress returns the same state.
                if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                    val newState = DatecsSoftwareUpdater.Status.InProgress(
                        emptyList(),
                        progress.commands,
                        progress.context,
                    )
                    State.UpdateStarted(
                        current.info,
                        current.stats.copy(updateStatus = newState),
                        current.configuration
                    )
                } else current
            }

            else -> {
                current.throwIfConnected(progress)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        failed: Action.UpdateSetFailed
    ): ReaderState {
        if (current !is ReaderState.Updating) return current
        // A when takes the first branch that matches, so UpdateStarted becomes UpdateFailed before
        // the UpdateReaderStates branch can keep the current state.
        return when (current) {
            is State.UpdateStarted -> {
                State.UpdateFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    failed.error
                )
            }
            is UpdateReaderStates -> current
            else -> {
                current.throwIfConnected(failed)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        restart: Action.UpdateRestart
    ): ReaderState {
        // A restart is accepted from a Preparing UpdateStarted or from UpdateFailed. In every
        // other state it is ignored and never throws. Restarting from UpdateFailed drops the error
        // and keeps the stats.
        return when(current) {
            is State.UpdateStarted -> {
                when (current.stats.updateStatus){
                    is DatecsSoftwareUpdater.Status.Preparing -> {
                        State.UpdateStarted(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration
                        )
                    }
                    else -> current
                }
            }
            is State.UpdateFailed -> {
                State.UpdateStarted(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration
                )
            }

            else -> {
                current
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        batch: Action.UpdateSetBatch
    ): ReaderState {
        if (current !is ReaderState.Updating) return current
        return when (current) {
            is State.UpdateStarted -> {
                State.UpdateBatch(
                    current.info,
                    current.stats,
                    current.configuration
                )
            }

            else -> {
                current.throwIfConnected(batch)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        command: Action.UpdateRunCommand
    ): ReaderState {
        if (current !is ReaderState.Updating) return current
        return when (current) {
            is State.UpdateBatch -> {
                State.UpdateBatching(
                    current.info,
                    current.stats,
                    current.configuration,
                    command.command
                )
            }

            else -> {
                current.throwIfConnected(command)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        rebooting: Action.UpdateSetRebooting
    ): ReaderState {
        if (current !is ReaderState.Updating) return current
        return when (current) {
            is State.UpdateBatch -> {
                State.UpdateRebooting(
                    current.info,
                    current.stats,
                    current.configuration,
                    rebooting.command
                )
            }

            else -> {
                current.throwIfConnected(rebooting)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        reconnect: Action.UpdateReconnect
    ): ReaderState {
        if (current !is ReaderState.Updating) return current
        return when (current) {
            is State.UpdateApplying -> {
                State.UpdateReconnecting(
                    current.info,
                    current.stats,
                    current.configuration
                )
            }
            else -> {
                current.throwIfConnected(reconnect)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        timeout: Action.UpdateRebootTimeout
    ): ReaderState {
        // A reboot timeout in any Rebooting state gives up on the reader by disconnecting. Other
        // states ignore the timeout, so a late timeout is harmless.
        return when (current) {
            is UpdateReaderStates.Rebooting -> {
                State.Disconnecting
            }
            else -> {
                current
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        transaction: Action.UpdateTransaction
    ): ReaderState {
        // Replaces the transaction and leaves the reader message behind. Only
        // TransactionMessageFromReader accepts this; other states keep their value.
        return when (current) {
            is State.TransactionMessageFromReader ->
                State.TransactionInitialized(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction,
                    current.descriptors,
                    current.context
                )

            else -> current
        }
    }

    /**
     * Returns the result of _state.update. Every reduction is logged, including ones that leave
     * the state unchanged.
     */
    private fun action(action: Action): Boolean = _state.update { current ->
        reduce(current, action)
            .also { logger.d("State: $current -> $it. Action: $action") }
    }

    /**
     * Each send takes a fresh sequence number, so a command that is dropped before this point uses
     * up none.
     */
    private fun doSend(command: ReaderCommand) =
            transport.command(ReaderV1Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))

    // Sends the command only when the reader is in the expected state.
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(
        current: T?,
        command: ReaderCommand
    ) {
        // A null current means the reader was not in state T. The command is then dropped with a
        // log line instead of throwing.
        if (current != null) doSend(command)
        else logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
    }

    /**
     * Only these four states count as not connected. Every other state, including all update
     * states, counts as connected.
     */
    private fun ReaderState.isConnected() = when (this) {
            is State.Disconnecting,
            is State.Disconnected,
            is State.AttachedToTransport,
            is State.Connecting -> false

            else -> true
        }

    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState {
        return when(current){
            is State.WaitingForGratuity -> {
                // The gratuity amount is parsed only when status is 0. Any other status records 0L
                // together with the mapped failure status.
                val amount = if(response.status == 0) response.toGratuityAmount() else 0L

                // Map the reader's response status to a gratuity outcome.
                val status = when(response.status){
                    0 -> GratuityManager.GratuityStatus.Ok
                    9 -> GratuityManager.GratuityStatus.Timeout
                    18 -> GratuityManager.GratuityStatus.Canceled
                    else -> GratuityManager.GratuityStatus.GeneralError
                }

                State.GratuityProvided(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    amount,
                    status
                )
            }
            is State.CancelingGratuity -> {
                // While canceling a gratuity, any capture response declines the transaction
                // whatever its status. The cancel reason is kept and declineReason is left null.
                State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    declineReason = null,
                    reason = current.reason,
                )
            }
            else -> current
        }
    }

    /**
     * Presence is recorded only in these five states. In any other state a card event leaves the
     * state unchanged, and the event is lost.
     */
    private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState {
        return when(current){
            is State.Ready -> {
                State.Ready(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration,
                )
            }
            is State.WaitingForAmount -> {
                State.WaitingForAmount(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration,
                )
            }
            is State.TransactionInitializing -> {
                State.TransactionInitializing(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    current.scheduledFailure
                )
            }
            is State.TransactionInitialized -> {
                State.TransactionInitialized(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context
                )
            }
            is State.TransactionMessageFromReader -> {
                State.TransactionMessageFromReader(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration,
                    current.transaction,
                    current.message,
                    current.descriptors,
                    current.context,
                )
            }
            else -> current
        }
    }

    /**
     * A removal clears presence to NotPresented in every listed state and keeps all other fields.
     * Unlisted states are left unchanged.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState {
        return when(current){
            is State.CardPresentStatus -> {
                State.CardPresentStatus(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            }
            is State.Ready -> {
                State.Ready(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration,
                    )
            }
            is State.WaitingForAmount -> {
                State.WaitingForAmount(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration
                )
            }

            is State.TransactionInitializing -> {
                State.TransactionInitializing(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    current.scheduledFailure
                )
            }
            is State.ShowingRemoveCardMessage -> {
                State.ShowingRemoveCardMessage(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    current.command
                )
            }
            is State.RemoveCardMessageShown -> {
                State.RemoveCardMessageShown(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            }
            is State.TransactionMessageFromReader -> {
                State.TransactionMessageFromReader(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration,
                    current.transaction,
                    current.message,
                    current.descriptors,
                    current.context,
                )
            }
            is State.PinEntrance -> {
                State.PinEntrance(
                    current.info,
                    current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.descriptors,
                    current.context,
                )
            }
            else -> {
                current
            }
        }
    }

    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState {
        // A valid reply has status 0 and exactly one value. For example, status 0 with a single 1
        // gives CardInserted, and a single 0 or 2 gives NotPresented. A reply with two values, or
        // any nonzero status, disconnects the reader.
        return if (response.status == 0 && response.size == 1) {
            val cardPresented = response[0]

            val cardPresenceState = if(cardPresented == 1)
                CardPresenceState.CardInserted
            else CardPresenceState.NotPresented

            // Only the three waiting states accept a valid status. Disconnecting swallows it, and
            // any other state throws UnexpectedResponseForState.
            when (current) {
                is State.WaitingCardStatus -> {
                    State.CardPresentStatus(
                        current.info,
                        current.stats.copy(cardPresenceState = cardPresenceState),
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                }
                is State.FetchingCardPresenceStats -> {
                    // The card-presence fetch during setup ends connection at Configured, carrying
                    // the fetched presence.
                    val stats = current.stats.copy(
                        cardPresenceState = cardPresenceState
                    )
                    State.Configured(
                        current.info,
                        stats,
                        current.configuration
                    )
                }
                is State.TransactionFetchingCardState -> {
                    // The transaction continues initializing with its pending command and
                    // scheduledFailure unchanged, and only presence is updated.
                    State.TransactionInitializing(
                        current.info,
                        current.stats.copy(cardPresenceState = cardPresenceState),
                        current.configuration,
                        current.transaction,
                        current.descriptors,
                        current.context,
                        current.command,
                        current.scheduledFailure
                    )
                }
                is State.Disconnecting -> current
                else -> throw UnexpectedResponseForState(current, response)
            }
        } else {
            // A failed or malformed card status response drops the connection.
            State.Disconnecting
        }
    }
}
