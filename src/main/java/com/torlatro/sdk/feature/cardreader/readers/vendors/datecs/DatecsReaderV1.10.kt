package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Drives a V1 reader by mapping each ReaderState transition to transport commands or posted
 * actions. Every command built here takes a fresh value from sequence.
 */
class DatecsReaderV1(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderV1Transport,
    private val sequence: SequenceNumberImpl,
    override val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    private val transportObserver: StateObserver<ReaderV1Transport.State>,
) : DatecsReader {

    /**
     * Sends the reader commands and posts the actions that belong to a transition
     * from [old] to [state].
     */
    internal fun mutate(old: ReaderState?, state: ReaderState) {
        when (state) {
            DatecsReader.State.AttachedToTransport -> transport.state.run {
                if (old is DatecsReader.State.AttachedToTransport) {
                    // Entering AttachedToTransport twice would call addObserver a second time for
                    // the same transportObserver, so the repeat is rejected outright.
                    throw AssertionError("The state transition is not allowed")
                }

                // The observer is registered on transport.state on the loop, and it stays there
                // until a Disconnected or Invalid state removes it.
                addObserver(transportObserver, loop)
            }

            is DatecsReader.State.UpdateReconnecting,
            is DatecsReader.State.Connecting -> {
                // Connect is only legal as the first step after attaching or as the reconnect
                // after an update was applied. Any other previous state, including Connecting or
                // UpdateReconnecting itself, throws, so a Connect is never sent twice in a row.
                if (old !is DatecsReader.State.AttachedToTransport && old !is DatecsReader.State.UpdateApplying) {
                    throw AssertionError("The state transition is not allowed")
                }
                transport.command(ReaderV1Transport.Command.Connect(name, peripheral))
            }

            is DatecsReader.State.FetchingBatteryStats ->
                transport.command(
                    ReaderV1Transport.Command.Send(
                        ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
                    )
                )

            is DatecsReader.State.FetchingCardPresenceStats ->
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 258).build()
                    )
                )

            is DatecsReader.State.SwitchingToReady -> {
                // The guard makes a repeated SwitchingToReady (for example with a new message)
                // send nothing. Only the first entry shows text and uses a sequence number.
                if (old !is DatecsReader.State.SwitchingToReady)
                    // The text is sent with alignment 3, like every display-text command in this
                    // method.
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), 1281)
                                .data(buildDisplayTextPayload(state.message, alignment = 3))
                                .build()
                        )
                    )
            }

            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (old !is DatecsReader.State.SwitchingToWaitingForAmount)
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), 1281)
                                .data(buildDisplayTextPayload(state.message, alignment = 3))
                                .build()
                        )
                    )
            }

            is DatecsReader.State.TransactionFetchingCardState -> {
                if (old !is DatecsReader.State.TransactionFetchingCardState)
                    // Command code 258 is the same request that FetchingCardPresenceStats and
                    // WaitingCardStatus send. It is skipped when the state repeats.
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), 258).build()
                        )
                    )
            }

            is DatecsReader.State.ConfigurationStarting ->
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                )

            is DatecsReader.State.ConfigurationFailing ->
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                )

            is DatecsReader.State.SignatureCollecting ->
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                )

            is DatecsReader.State.WaitingForGratuity -> {
                if (old !is DatecsReader.State.WaitingForGratuity)
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            state.command
                                ?: throw AssertionError("In app tipping not implemented for reader"),
                            false
                        )
                    )
            }

            is DatecsReader.State.CancelingGratuity -> {
                // This is sent once on entry. A repeated CancelingGratuity does not send it again.
                if (old !is DatecsReader.State.CancelingGratuity)
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), 1030).build()
                        )
                    )
            }

            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (old !is DatecsReader.State.ShowingGratuityErrorMessage) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(
                                sequence.nextValue(),
                                1281
                            )
                                .data(buildDisplayTextPayload(state.message, alignment = 3))
                                .build()
                        )
                    )
                }
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (old !is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(
                                sequence.nextValue(),
                                1281
                            )
                                .data(buildDisplayTextPayload(state.message, alignment = 3))
                                .build()
                        )
                    )
                }
            }
            is DatecsReader.State.TransactionInitializing -> {
                if (old !is DatecsReader.State.TransactionInitializing)
                    // The prebuilt command is sent as-is. Unlike the toCroneCommand branches,
                    // sequence.nextValue() is not called here.
                    transport.command(ReaderV1Transport.Command.Send(state.command))
            }

            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (old !is DatecsReader.State.TransactionAuthBatchWaiting)
                    transport.command(
                        ReaderV1Transport.Command.Send(state.command.toCroneCommand(sequence.nextValue()))
                    )
            }

            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 1027).build()
                    )
                )

            is DatecsReader.State.WaitingCardStatus -> {
                if (old !is DatecsReader.State.WaitingCardStatus)
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), 258).build()
                        )
                    )
            }

            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (old !is DatecsReader.State.ShowingRemoveCardMessage)
                    transport.command(
                        ReaderV1Transport.Command.Send(state.command.toCroneCommand(sequence.nextValue()))
                    )
            }

            is DatecsReader.State.DisplayApprovedMessage -> {
                // This branch has no same-state guard. Every transition into
                // DisplayApprovedMessage resends the text and takes a new sequence number, as do
                // the two branches below.
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                )
            }
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold,
            -> if (old is DatecsReader.State.TransactionAuthBatch) {
                // Events buffered while in the batch or standby state are replayed in order as
                // responses with a null first argument. This happens only when the previous state
                // was one of those two.
                old.events.forEach { post(Action.Response(null, it)) }
            } else if (old is DatecsReader.State.TransactionAuthBatchStandby) {
                old.events.forEach { post(Action.Response(null, it)) }
            }

            is DatecsReader.State.TransactionCanceling -> {
                if (old !is DatecsReader.State.TransactionCanceling)
                    // The same code 1027 is sent by the PIN-cancel branch, which has no repeat
                    // guard. Here it is sent only on the first entry into TransactionCanceling.
                    transport.command(
                        ReaderV1Transport.Command.Send(CommandBuilder(sequence.nextValue(), 1027).build())
                    )
            }
            is DatecsReader.State.TransactionCanceled -> {
                if (old is DatecsReader.State.TransactionCanceling) {
                    // A completion event is posted only when coming from TransactionCanceling. A
                    // null completeEvent posts nothing.
                    old.completeEvent?.let { post(Action.Response(null, it)) }
                }
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                // The guard keeps a repeated SwitchingToUpdating from redisplaying the message or
                // consuming another sequence number.
                if (old !is DatecsReader.State.SwitchingToUpdating)
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), 1281)
                                .data(buildDisplayTextPayload(state.message, alignment = 3))
                                .build()
                        )
                    )
            }
            is DatecsReader.State.UpdateBatching -> {
                if (old !is DatecsReader.State.UpdateBatching)
                    // The batch command gets its sequence number at send time, and it is sent only
                    // on the first entry.
                    transport.command(
                        ReaderV1Transport.Command.Send(state.command.toCroneCommand(sequence.nextValue()))
                    )
            }

            is DatecsReader.State.UpdateRebooting -> {
                if (old !is DatecsReader.State.UpdateRebooting)
                    transport.command(
                        ReaderV1Transport.Command.Send(state.command.toCroneCommand(sequence.nextValue()))
                    )
            }

            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                if (old !is DatecsReader.State.TransactionCompletedDetachedFromReader)
                    // TransportDisconnected is posted once per entry, not again while the state
                    // repeats.
                    post(Action.TransportDisconnected)
            }

            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                if (old !is DatecsReader.State.TransactionFailedDetachedFromReader)
                    post(Action.TransportDisconnected)
            }

            is ReaderState.Disconnecting ->
                transport.command(ReaderV1Transport.Command.Disconnect)

            is ReaderState.Disconnected,
            is ReaderState.Invalid,
            ->
                transport.state.removeObserver(transportObserver)
        }
    }

}
