package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * This reader can switch between transports. mutate performs the transport side effects of each
 * reader state change.
 */
class DatecsReaderV2 : DatecsReader, MultiTransportReader {

    /**
     * This can only be written inside this class.
     */
    override var previousActiveTransportType: TransportType? = null
        private set

    private val userConfigState: State<UserConfig>
    private val loop: EventsLoop
    /**
     * Every crone command built in mutate takes its own value from this sequence at the moment it
     * is sent.
     */
    private val sequence: SequenceNumberImpl
    override val state: State<ReaderState>
    private val userConfigObserver: StateObserver<UserConfig>

    /**
     * Runs the side effects of a reader state transition from [old] to [state]:
     * sends the matching commands to the transport and posts follow-up actions.
     */
    internal fun mutate(old: ReaderState, state: ReaderState) {
        when (state) {
            DatecsReader.State.AttachedToTransport -> {
                // Going back from ReaderState.Connecting to AttachedToTransport is rejected before
                // any observer is registered.
                if (old is ReaderState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The observer is registered on the events loop here and removed again when the
                // state becomes ReaderState.Disconnected, so each attach is paired with one
                // removal.
                userConfigState.addObserver(userConfigObserver, loop)
                addTransportObserver()
            }

            is DatecsReader.State.UpdateReconnecting, is DatecsReader.State.Connecting -> {
                // Connecting and UpdateReconnecting may only follow DeepSleep, AttachedToTransport
                // or UpdateApplying; any other previous state fails fast with an AssertionError
                // instead of opening a second connection.
                if (old !is DatecsReader.State.DeepSleep &&
                    old !is DatecsReader.State.AttachedToTransport &&
                    old !is DatecsReader.State.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The flag is true only for UpdateReconnecting, so one branch serves both the
                // normal connect and the reconnect after an update.
                connectToTransport(state is DatecsReader.State.UpdateReconnecting)
            }

            is DatecsReader.State.Unknown -> {
                // The encryption is applied to the transport only when Unknown is entered straight
                // from VerifyKey, using the key that was being verified.
                if (old is DatecsReader.State.VerifyKey) {
                    setTransportEncryption(old.encryption)
                }
            }

            is DatecsReader.State.VerifyKey -> sendCommandToTransport(
                DatecsReaderCommand.VerifyKey(state.encryption.kcv).toCroneCommand(sequence.nextValue())
            )

            is DatecsReader.State.ConfigurationStarting -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, line = 3))
                    .build()
            )

            is DatecsReader.State.Resetting -> {
                // The reset command is handed to the transport before the disconnect action is
                // posted, so it is queued ahead of the teardown.
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 256).build())
                post(Action.DisconnectTransport)
            }

            is DatecsReader.State.ConfigurationFailing -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, line = 3))
                    .build()
            )

            is DatecsReader.State.AwaitingAwake -> wakeUpReader(state.wakeUpChain)

            is DatecsReader.State.FetchingBatteryStats -> sendCommandToTransport(
                ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
            )

            is DatecsReader.State.FetchingCardPresenceStats ->
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())

            is DatecsReader.State.SwitchingToReady -> {
                // Re-entering the same state sends nothing again. Because nextValue() is called
                // only inside the guard, a repeat does not use up a sequence number.
                if (old !is DatecsReader.State.SwitchingToReady) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, line = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (old !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, line = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.TransactionFetchingCardState -> {
                if (old !is DatecsReader.State.TransactionFetchingCardState) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())
                }
            }

            is DatecsReader.State.WaitingForGratuity -> {
                if (old !is DatecsReader.State.WaitingForGratuity) {
                    // A null command means in-app tipping, which fails with an AssertionError
                    // instead of being sent.
                    val command = state.command ?: throw AssertionError("In app tipping not implemented for reader")
                    sendCommandToTransport(command, false)
                }
            }

            is DatecsReader.State.CancelingGratuity -> {
                if (old !is DatecsReader.State.CancelingGratuity) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1030).build())
                }
            }

            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (old !is DatecsReader.State.ShowingGratuityErrorMessage) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, line = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (old !is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, line = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.TransactionInitializing -> {
                if (old !is DatecsReader.State.TransactionInitializing) {
                    // The command is already built in the state, so no sequence number is taken
                    // here.
                    sendCommandToTransport(state.command)
                }
            }

            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (old !is DatecsReader.State.TransactionAuthBatchWaiting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Command 1027 is skipped only when the previous state was
                // PinEntranceCanceledByApp, and this applies to both cancel states.
                if (old !is DatecsReader.State.PinEntranceCanceledByApp) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1027).build())
                }
            }

            is DatecsReader.State.SignatureCollecting -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, line = 3))
                    .build()
            )

            is DatecsReader.State.WaitingCardStatus -> {
                if (old !is DatecsReader.State.WaitingCardStatus) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())
                }
            }

            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (old !is DatecsReader.State.ShowingRemoveCardMessage) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.DisplayApprovedMessage -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, line = 3))
                    .build()
            )

            is DatecsReader.State.ShowingThankYouMessage -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, line = 3))
                    .build()
            )

            is DatecsReader.State.ShowingPaymentCanceledMessage -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, line = 3))
                    .build()
            )

            // Replays the events collected while the authorization batch was running
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> when (old) {
                is DatecsReader.State.TransactionAuthBatch ->
                    old.events.map { Action.Response(null, it) }.forEach { post(it) }

                is DatecsReader.State.TransactionAuthBatchStandby ->
                    old.events.map { Action.Response(null, it) }.forEach { post(it) }
            }

            is DatecsReader.State.TransactionCanceling -> {
                // A repeated TransactionCanceling sends command 1027 only once.
                if (old !is DatecsReader.State.TransactionCanceling) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1027).build())
                }
            }

            is DatecsReader.State.TransactionCanceled -> {
                // The stored completion event is replayed only when coming from
                // TransactionCanceling. A null completeEvent posts nothing.
                if (old is DatecsReader.State.TransactionCanceling) {
                    // The event is posted with a null first argument, the same as the batch replay
                    // above.
                    old.completeEvent?.let { post(Action.Response(null, it)) }
                }
            }

            is DatecsReader.State.SwitchingToUpdating -> {
                if (old !is DatecsReader.State.SwitchingToUpdating) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, line = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.UpdateBatching -> {
                if (old !is DatecsReader.State.UpdateBatching) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.UpdateRebooting -> {
                if (old !is DatecsReader.State.UpdateRebooting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // The disconnect is posted once on entry. Later updates to the same state do not
                // post it again.
                if (old !is DatecsReader.State.TransactionCompletedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                // The disconnect is posted once on entry, as in the completed case.
                if (old !is DatecsReader.State.TransactionFailedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is ReaderState.Disconnecting -> disconnectFromTransport()

            is ReaderState.Disconnected -> userConfigState.removeObserver(userConfigObserver)
        }
    }
}
