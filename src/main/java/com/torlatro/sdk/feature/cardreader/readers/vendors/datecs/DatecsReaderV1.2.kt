package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.getReaders
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Reader state machine. Transport events and caller requests become actions, and each action is
 * reduced against the current state to produce the next one.
 */
internal class DatecsReaderV1 constructor(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop = EventsLoop.getReaders(),
    private val transport: ReaderV1Transport = ReaderV1TransportImpl(peripheral.address),
    initialState: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader {

    private val logger = Log.getDatecsReaderV1().get(peripheral.address)

    /**
     * Every state change passes through mutate.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(initialState, ::mutate)

    private val sequence = SequenceNumberImpl()

    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * Maps each transport state to an action. Transport states not listed here produce no action
     * and leave the reader state unchanged.
     */
    private val transportObserver = object : StateObserver<ReaderV1Transport.State> {
        override fun onNext(value: ReaderV1Transport.State) {
            logger.d("New transport state: ${value.javaClass.simpleName}")
            when (value) {
                is ReaderV1Transport.State.Ready -> {
                    action(Action.TransportReady)
                }

                is ReaderV1Transport.State.Disconnected -> {
                    action(Action.TransportDisconnected)
                }

                is ReaderV1Transport.State.Timeout -> {
                    action(Action.CommandTimeout)
                }

                is ReaderV1Transport.State.Received -> {
                    action(Action.Response(value.command, value.response))
                }

                is ReaderV1Transport.State.Invalid -> {
                    action(Action.InvalidTransport)
                }

                is ReaderV1Transport.State.NotSent -> {
                    action(Action.CommandNotSent)
                }

                else -> Unit
            }
        }
    }

    /**
     * Batch and fetch states are matched before the validity check, so their handlers also receive
     * invalid responses; the check only ends the session outside those states, and moving it up
     * would disconnect mid-batch.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState {
        return when {
            current is State.ConfigurationBatch -> onConfigurationResponse(current, response.request, response.response)
            current is State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(
                current,
                response.request,
                response.response
            )

            current is State.TransactionAuthBatch -> onOnlineAuthResponse(current, response.request, response.response)
            current is State.TransactionAuthBatchStandby -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is State.UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)
            // Outside batch states an invalid response is treated as fatal and the reader starts
            // disconnecting.
            !response.response.isValid() -> {
                logger.d("Not valid command received: ${response.response}")
                State.Disconnecting
            }

            else -> {
                when (response.response.command) {
                    257 -> onDeviceInfo(current, response.response)
                    258 -> onCardStatus(current, response.response)

                    1025 -> onInitTransaction(current, response.response)
                    1029 -> onCaptureGratuity(current, response.response)
                    1154 -> onTransactionCompleted(current, response.response)
                    1027 -> onTransactionCanceled(current, response.response)

                    1155 -> onOnlinePinCompleted(current, response.response)

                    1153 -> onOnlineAuthRequired(current, response.response)

                    1178 -> onPinEntranceStarted(current, response.response)
                    1183 -> onPinDigitEntered(current, response.response)
                    1180 -> onPinEntranceCanceled(current, response.response)


                    33182 -> onDeviceCvmRequired(
                        current,
                        response.response
                    )

                    33185 -> onTryOtherCard(current, response.response)
                    33186 -> onTryOtherInterface(
                        current,
                        response.response
                    )

                    1281 -> onDisplayText(current, response.response)

                    // These two codes carry the charging flag in the code itself: 33431 reports
                    // true and 33432 reports false.
                    33431 -> onChargeStateChanged(current, true)
                    33432 -> onChargeStateChanged(current, false)

                    33174 -> {
                        onCardPresented(current, CardPresenceState.CtlsCardRead)
                    }

                    33172 -> onCardRemoved(current, response.response)

                    33171 -> {
                        onCardPresented(current, CardPresenceState.CardInserted)
                    }

                    33173 -> {
                        onCardPresented(current, CardPresenceState.CardSwiped)
                    }

                    else -> {
                        logger.d("Unknown command: ${response.response}")
                        current
                    }

                }

            }
        }
    }

    /**
     * Any response here moves the batch to Standby and records the response as an event, carrying
     * both payloads forward.
     */
    private fun onOnlineAuthResponse(
        current: State.TransactionAuthBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return when {
            else -> State.TransactionAuthBatchStandby(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                commands = current.commands,
                results = current.results,
                events = current.events + response,
                approvedPayload = current.approvedPayload,
                declinedPayload = current.declinedPayload
            )
        }
    }

    /**
     * Standby stays in Standby and only accumulates the response as an event.
     */
    private fun onOnlineAuthResponse(
        current: State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return when {
            else -> State.TransactionAuthBatchStandby(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                commands = current.commands,
                results = current.results,
                events = current.events + response
            )
        }
    }

    private fun onOnlineAuthResponse(
        current: State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return when {
            // A response whose sequence differs from the outstanding command is kept as an event
            // and waiting continues; only the matching reply moves on to TransactionAuthBatch with
            // its raw data appended to results. A null command never matches a non-null sequence.
            command?.sequence != response.sequence -> State.TransactionAuthBatchWaiting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                commands = current.commands,
                results = current.results,
                events = current.events + response,
                command = current.command,
                approvedPayload = current.approvedPayload,
                declinedPayload = current.declinedPayload
            )

            else -> State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                commands = current.commands,
                results = current.results + response.rawData(),
                events = current.events,
                approvedPayload = current.approvedPayload,
                declinedPayload = current.declinedPayload
            )
        }
    }

    /**
     * Connect only starts from Initial or Disconnected, so a repeated connect while a session is
     * active is ignored.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState {
        return when {
            current is ReaderState.Initial -> State.AttachedToTransport
            current is ReaderState.Disconnected -> State.AttachedToTransport
            else -> current
        }
    }

    /**
     * Ready leads to Unknown, the only state in which GetInfo may be sent.
     */
    private fun reduce(current: ReaderState, ready: Action.TransportReady): ReaderState {
        return when {
            current is ReaderState.Connecting -> State.Unknown
            current is State.UpdateReconnecting -> State.Unknown
            else -> current
        }
    }

    private fun reduce(current: ReaderState, disconnected: Action.TransportDisconnected): ReaderState {
        return when {
            // A reboot during an update drops the link, so the disconnect is taken as the update
            // being applied rather than as a failure.
            current is UpdateReaderStates.Rebooting -> State.UpdateApplying(
                current.info,
                current.stats,
                current.configuration
            )
            current is State.AttachedToTransport -> State.Connecting
            // Validation, validated and signature states are rebuilt with the last flag set to
            // true instead of being dropped, so the transaction data survives the lost link.
            current is State.TransactionValidating -> State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.response,
                true
            )
            current is State.TransactionValidated -> State.TransactionValidated(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                true
            )
            // This must come before the plain TransactionAuthBatchWaiting case, so that a pending
            // approved payload reports a fast contactless failure instead of a bare disconnect.
            current is State.TransactionAuthBatchWaiting && current.approvedPayload != null -> {
                State.TransactionAuthFastContactlessCommandFailed(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig
                )
            }
            current is State.TransactionAuthBatchWaiting -> State.Disconnected
            current is State.TransactionAuthFastContactlessApproveOnHold -> {
                State.TransactionAuthFastContactlessCommandFailed(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig
                )
            }
            current is State.SignatureCollected -> State.SignatureCollected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
                current.signature,
                true
            )
            // An approved transaction is not lost on disconnect; its payload is kept as completed
            // but detached from the reader.
            current is State.TransactionApproved -> State.TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )
            else -> State.Disconnected
        }
    }

    /**
     * Disconnect is idempotent: once disconnecting or disconnected, further requests change
     * nothing.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState {
        return when {
            current is ReaderState.Disconnected -> current
            current is ReaderState.Disconnecting -> current
            else -> State.Disconnecting
        }
    }

    /**
     * Sending a command never changes state here; the reply arrives later through the transport
     * observer as a Response action.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        val command = request.command
        // Each command kind may only be sent while the reader is in its matching state
        val allowed = when (command) {
            is ManagerReaderCommand.GetInfo -> current is ReaderState.Unknown
            is ReaderConfigurator.Command.BatchCommand -> current is DatecsReader.State.ConfigurationBatch
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> current is DatecsReader.State.FetchUpdateDescriptorsBatch
            is DatecsDescriptorsFetcherCommands.RunCommand -> current is DatecsReader.State.FetchDescriptorsBatch
            is DatecsReaderCommand.DebugCommand -> true
            else -> return current
        }
        // A known command sent in the wrong state is logged and dropped. A command of any other
        // type returns before this point, without a log line.
        if (!allowed) {
            logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
            return current
        }
        doSend(command)
        return current
    }

    /**
     * Any timeout not handled below ends the session, except while already disconnected or
     * rebooting, where the reader stays as it is.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        return when {
            // As on disconnect, a waiting auth batch holding an approved payload fails as fast
            // contactless; without one the reader disconnects.
            current is State.TransactionAuthBatchWaiting && current.approvedPayload != null -> {
                State.TransactionAuthFastContactlessCommandFailed(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig
                )
            }
            current is State.TransactionAuthBatchWaiting -> State.Disconnecting
            current is State.DisplayApprovedMessage -> {
                // A fast contactless transaction has a dedicated failure state for the approved
                // message, carrying the payload; otherwise the reader disconnects.
                if (current.isFastContactlessTx()) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    State.Disconnecting
                }
            }
            current is ReaderState.Disconnected -> current
            current is UpdateReaderStates.Rebooting -> current
            else -> State.Disconnecting
        }
    }

    /**
     * Same outcomes as a command timeout: a command that could not be sent is handled like one
     * that got no reply.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState {
        return when {
            current is State.TransactionAuthBatchWaiting && current.approvedPayload != null -> {
                State.TransactionAuthFastContactlessCommandFailed(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig
                )
            }
            current is State.TransactionAuthBatchWaiting -> State.Disconnecting
            current is State.DisplayApprovedMessage -> {
                if (current.isFastContactlessTx()) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    State.Disconnecting
                }
            }
            current is ReaderState.Disconnected -> current
            current is UpdateReaderStates.Rebooting -> current
            else -> State.Disconnecting
        }
    }

    /**
     * Configuration can only start from NotConfigured; any other state ignores the request.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState {
        return when {
            current is State.NotConfigured -> State.ConfigurationStarting(current.info, start.message, start.context)
            else -> current
        }
    }

    /**
     * A batch may follow either Started or a previous Result, which lets configuration run several
     * batches in turn; each batch begins with an empty result list.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState {
        return when {
            current is State.ConfigurationStarted -> State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                listOf(),
                batch.context
            )
            current is State.ConfigurationResult -> State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                listOf(),
                batch.context
            )
            else -> current
        }
    }

    /**
     * A batch result is only accepted while a batch is running.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult): ReaderState {
        return when {
            current is State.ConfigurationBatch -> State.ConfigurationResult(
                current.info,
                current.configurationContext,
                result.result,
                result.context
            )
            else -> throwIfConnected(current, result)
        }
    }

}
