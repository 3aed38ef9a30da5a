package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderScreen
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayPromptPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayScreenCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildSetBrightnessCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Reader driver where each state change, handled in mutate, sends at most one reader command or
 * posts follow-up actions. Commands are built with the next value from sequence.
 */
class DatecsReaderV3(
    private val smart2TransportFactory: Smart2TransportFactory,
    private val manager: ReaderManagerListener,
    private val configuration: DatecsReaderConfiguration,
    private val serialNumber: String,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    transport: DatecsTransport,
    private val settings: Settings,
) : DatecsReader, MultiTransportReader {

    override val state: com.torlatro.sdk.commons.state.State<ReaderState>
    override var previousActiveTransportType: TransportType? = null

    private val loop: EventsLoop = EventsLoop("DatecsReader")
    private val logger: com.torlatro.sdk.commons.util.Log = Log.make()
    /**
     * Every built command consumes one value. The "old !is" guards below therefore keep a repeated
     * state from resending a command and using up extra numbers.
     */
    private val sequence: SequenceNumberImpl
    /**
     * Registered on entry to AttachedToTransport and removed on Disconnected. Firmware posts an
     * update action, while Unsupported and Empty hand the transport back to the manager to attach
     * again.
     */
    private val userConfigObserver = StateObserver<UserConfig> { oldState, state, cause ->
        logV { "716550c1 changed state from=$oldState to=$state cause=$cause" }

        when (state) {
            is UserConfig.Firmware -> post(Action.FirmwareUpdate(state))
            is UserConfig.Unsupported,
            is UserConfig.Empty -> {
                manager.postAttachToTransport(transport)
            }
        }
    }

    // Sends the reader command or posts the action that each state change calls for.
    internal fun mutate(old: ReaderState, state: ReaderState) {
        when (state) {
            is State.AttachedToTransport -> {
                // Attaching is rejected when it directly follows Connecting, and the
                // AssertionError propagates to the caller of mutate.
                if (old is ReaderState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }

                // Callbacks run on this reader's loop, not on the thread that changes
                // userConfigState.
                userConfigState.addObserver(userConfigObserver, loop)

                addTransportObserver()
            }

            is State.Connecting,
            is State.UpdateReconnecting -> {
                // Connecting and UpdateReconnecting may only follow DeepSleep, AttachedToTransport
                // or UpdateApplying. Any other predecessor throws.
                if (!(
                        old is State.DeepSleep
                            || old is State.AttachedToTransport
                            || old is State.UpdateApplying
                        )
                ) {
                    throw AssertionError("The state transition is not allowed")
                }

                // isUpdatingReader is true only when this connection is the reconnect after an
                // update.
                connectToTransport(isUpdatingReader = state is State.UpdateReconnecting)
            }

            is State.Unknown -> if (old is State.VerifyKey) {
                setTransportEncryption(old.encryption)
            }

            is State.VerifyKey -> {
                sendCommandToTransport(
                    DatecsReaderCommand.VerifyKey(keyCheckValue = state.encryption.kcv)
                        .toCroneCommand(sequence.nextValue()),
                )
            }

            is State.ConfigurationStarting -> {
                // Repeated entries redisplay the configuring screen each time.
                val screen = ReaderScreen.ConfiguringReader
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${screen.id} screen")
                    }
            }

            is State.Resetting -> {
                // The reset command is handed to the transport before the disconnect is posted.
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 256).build())
                post(Action.DisconnectTransport)
            }

            is State.ConfigurationFailing -> {
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(ReaderScreen.ConfirmationStatus.id))
                    .build().apply {
                        sendCommandToTransport(this)
                    }
            }

            is State.AwaitingAwake -> wakeUpReader(state.wakeUpChain)

            is State.FetchingBatteryStats -> {
                sendCommandToTransport(
                    ManagerReaderCommand.GetInfo.toCroneCommand(
                        sequence.nextValue(),
                        isSecure = true,
                    ),
                )
            }

            is State.FetchingCardPresenceStats -> {
                CommandBuilder(sequence.nextValue(), 258).build().apply {
                    sendCommandToTransport(this)
                }
            }

            is State.SwitchingBrightness -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 261)
                        .data(buildSetBrightnessCommand(state.level))
                        .build(),
                )
            }

            is State.SwitchingToReady -> {
                // Only the first entry displays Hello; staying in SwitchingToReady sends nothing.
                if (old !is State.SwitchingToReady) {
                    val screen = ReaderScreen.Hello
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying $screen screen")
                        }
                }
            }

            is State.SwitchingToWaitingForAmount -> {
                if (old !is State.SwitchingToWaitingForAmount) {
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.WaitingForAmount.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying ${ReaderScreen.WaitingForAmount.id} screen")
                        }
                }
            }

            is State.TransactionFetchingCardState -> {
                if (old !is State.TransactionFetchingCardState) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 258).build(),
                    )
                }
            }

            is State.WaitingForGratuity -> {
                // Coming back from a tipping amount error keeps the prompt already on the reader,
                // so nothing is resent.
                if (old is State.WaitingForGratuity || old is State.ShowingTippingAmountError) {
                    return // Nothing new to send
                }
                // A WaitingForGratuity state without a reader command is treated as unsupported
                // and throws.
                val command = state.command ?: throw AssertionError("In app tipping not implemented for reader")
                sendCommandToTransport(command)
            }

            is State.CancelingGratuity -> {
                if (old !is State.CancelingGratuity) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1030).build(),
                    )
                }
            }

            is State.ShowingGratuityErrorMessage -> {
                if (old !is State.ShowingGratuityErrorMessage) {
                    CommandBuilder(sequence.nextValue(), 1289)
                        .data(buildDisplayPromptPayload(state.readerPrompt!!))
                        .build()
                        .apply {
                            sendCommandToTransport(this)
                        }
                }
            }

            is State.ShowingWaitingForInstallmentMessage -> {
                if (old !is State.ShowingWaitingForInstallmentMessage) {
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                        .build().apply {
                            sendCommandToTransport(this)
                        }
                }
            }

            is State.TransactionInitializing -> {
                // The command comes prebuilt on the state and is sent once per entry into
                // TransactionInitializing.
                if (old !is State.TransactionInitializing) {
                    sendCommandToTransport(state.command)
                }
            }

            is State.TransactionAuthBatchWaiting -> {
                if (old !is State.TransactionAuthBatchWaiting) {
                    // The state carries a reader command that is converted here with a fresh
                    // sequence number.
                    state.command
                        .toCroneCommand(sequence.nextValue())
                        .apply { sendCommandToTransport(this) }
                }
            }

            is State.PinEntranceCanceledByApp,
            is State.OnlinePinEntranceCanceledByApp -> {
                if (old !is State.PinEntranceCanceledByApp) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027).build(),
                    )
                }
            }

            is State.SignatureCollecting -> {
                // This is shown on every entry, including a repeat of SignatureCollecting.
                val screen = ReaderScreen.PleaseSign
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying $screen screen")
                    }
            }

            is State.WaitingCardStatus -> {
                if (old !is State.WaitingCardStatus) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 258).build(),
                    )
                }
            }

            is State.ShowingRemoveCardMessage -> {
                if (old !is State.ShowingRemoveCardMessage) {
                    // No tip is assumed unless gratuity is a GratuityInfo.Value with an amount
                    // above zero. For example, an amount of 0 or a missing amount is true, while
                    // 150 is false.
                    val noTipEngaged = state.transaction.gratuity
                        .let { gratuity ->
                            gratuity as? GratuityInfo.Value
                        }?.amount
                        ?.let { value -> value <= 0L } ?: true

                    // A positive tip shows RemoveCard. No tip shows ApprovedRemoveCard instead.
                    val screen = when (noTipEngaged) {
                        false -> ReaderScreen.RemoveCard
                        true -> ReaderScreen.ApprovedRemoveCard
                    }

                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying ${screen.id} screen")
                        }
                }
            }

            is State.ShowingRemoveCardApprovedWithTip -> {
                if (old !is State.ShowingRemoveCardApprovedWithTip) {
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.ApprovedThankYouWithTip.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying ${ReaderScreen.ApprovedThankYouWithTip.id} screen")
                        }
                }
            }

            is State.DisplayApprovedMessage -> {
                // The no-tip check is the same as in ShowingRemoveCardMessage. There is no
                // old-state guard, so the screen is redisplayed on every entry.
                val noTipEngaged = state.transaction.gratuity
                    .let { gratuity ->
                        gratuity as? GratuityInfo.Value
                    }?.amount
                    ?.let { value -> value <= 0L } ?: true

                // A positive tip shows ApprovedThankYouWithTip; otherwise ApprovedThankYou is
                // shown.
                val screen = when (noTipEngaged) {
                    false -> ReaderScreen.ApprovedThankYouWithTip
                    true -> ReaderScreen.ApprovedThankYou
                }

                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${screen.id} screen")
                    }
            }

            is State.ShowingThankYouMessage -> {
                // The tip check and screen choice match DisplayApprovedMessage.
                val noTipEngaged = state.transaction.gratuity
                    .let { gratuity ->
                        gratuity as? GratuityInfo.Value
                    }?.amount
                    ?.let { value -> value <= 0L } ?: true

                val screen = when (noTipEngaged) {
                    false -> ReaderScreen.ApprovedThankYouWithTip
                    true -> ReaderScreen.ApprovedThankYou
                }

                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${screen.id} screen")
                    }
            }

            is State.ShowingPaymentCanceledMessage -> {
                // There is no old-state guard, so each entry resends the cancelled screen and
                // takes a new sequence number.
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(ReaderScreen.PaymentCancelled.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${ReaderScreen.PaymentCancelled.id} screen")
                    }
            }

            is State.TransactionAuthBatchDone,
            is State.TransactionAuthFastContactlessApproveOnHold,
            is State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Events gathered during the auth batch are replayed in their original order as
                // responses once the batch ends. Entering from any other state posts nothing.
                if (old is State.TransactionAuthBatch) {
                    old.events.map { Action.Response(null, it) }.forEach { post(it) }
                } else if (old is State.TransactionAuthBatchStandby) {
                    old.events.map { Action.Response(null, it) }.forEach{ post(it) }
                }
            }

            is State.TransactionCanceling -> {
                if (old !is State.TransactionCanceling) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027).build(),
                    )
                }
            }

            is State.TransactionCanceled -> {
                if (old is State.TransactionCanceling) {
                    // The completion event stored while canceling, if any, is delivered only when
                    // TransactionCanceled directly follows TransactionCanceling.
                    old.completeEvent?.run { post(Action.Response(null, this)) }
                }
            }

            is State.SwitchingToUpdating -> {
                if (old is State.SwitchingToUpdating) return // nothing to send

                val screen = ReaderScreen.Hello
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying $screen screen")
                    }
            }

            is State.UpdateBatching -> {
                if (old !is State.UpdateBatching) {
                    // Batches are sent only on entry. Each new batch therefore needs a different
                    // state in between, or it is not sent.
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is State.UpdateRebooting -> {
                if (old !is State.UpdateRebooting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is State.TransactionCompletedDetachedFromReader -> {
                // The transport is dropped once the transaction result no longer needs the reader.
                // Repeats of this state post nothing.
                if (old !is State.TransactionCompletedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is State.TransactionFailedDetachedFromReader -> {
                if (old !is State.TransactionFailedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is ReaderState.Disconnecting -> {
                // This runs on every entry into Disconnecting, with no check of the previous
                // state.
                disconnectFromTransport()
            }

            is ReaderState.Disconnected -> {
                // This stops user config changes from posting firmware or reattach actions after
                // the reader is gone.
                userConfigState.removeObserver(userConfigObserver)
            }

            is State.TransactionAuthOfflineAuthFinishing -> {
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1032).build())
            }
        }
    }
}
