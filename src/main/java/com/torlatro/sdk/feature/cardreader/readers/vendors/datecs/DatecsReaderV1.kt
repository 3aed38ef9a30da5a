package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState.FastContactlessCommandFailed
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ApprovedMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.OnlinePinEntrance
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchStandby
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessRequestSent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthRequired
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.GetCardStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.InitTransactionFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.RequestAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.RequestValidation
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.ShowRemoveCardMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactLessRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessAbort
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessRestart
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFcCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerRunCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.IOException
import java.util.UUID


/**
 * Created on first use, then shared for every DatecsReaderV1 log line.
 */
internal val Log.Companion.datecsReaderV1: Log by lazy { Log.get("DatecsReaderV1") }


/**
 * Reader state machine. Transport events and caller requests become actions, and each action is
 * reduced against the current state to produce the next one.
 */
internal class DatecsReaderV1 constructor(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderV1Transport = ReaderV1TransportImpl(peripheral.address),
    initialState: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader {

    private val logger = Log.datecsReaderV1.get(peripheral.address)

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
            !response.response.isValid -> {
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
                events = current.events + response,
                approvedPayload = current.approvedPayload,
                declinedPayload = current.declinedPayload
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
                if (current.isFastContactlessTx) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        approvedPayload = current.payload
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
                if (current.isFastContactlessTx) {
                    State.TransactionAuthFcDisplayApprovedMessageFailed(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        approvedPayload = current.payload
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


    /**
     * Only ConfigurationResult moves on. Every other state is returned unchanged, with no call to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, sent: Action.FinishConfigurationCommand): ReaderState = when (current) {
        is State.ConfigurationResult -> State.ConfigurationCommunicationFinished(
            current.info,
            sent.namedCommands,
            sent.softwareUpdate,
            sent.pinByPassSupport,
        )
        else -> current
    }

    /**
     * A failure in any of the four configuration states leads to ConfigurationFailing with the
     * reader info kept. Other states are left as they are.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationBatch -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationCommunicationFinished -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationResult -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        else -> current
    }

    /**
     * ConfigurationStarted is accepted too, so configuration can finish without passing through
     * ConfigurationCommunicationFinished.
     */
    private fun reduce(current: ReaderState, sent: Action.ConfigurationDone): ReaderState = when (current) {
        is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(
            current.info,
            sent.configuration,
        )
        is State.ConfigurationStarted -> State.FetchUpdateDescriptors(
            current.info,
            sent.configuration,
        )
        else -> current
    }

    /**
     * Only a failed configuration resets to NotConfigured.
     */
    private fun reduce(current: ReaderState, sent: Action.SetNotConfiguredState): ReaderState = when (current) {
        is State.ConfigurationFailed -> State.NotConfigured(current.info)
        else -> throwIfConnected(current, sent)
    }

    /**
     * Every state, whatever its kind, becomes Invalid, and no reader info is kept.
     */
    private fun reduce(current: ReaderState, sent: Action.InvalidTransport): ReaderState = when (current) {
        else -> State.Invalid
    }

    /**
     * The batch starts with an empty list next to the commands to run.
     */
    private fun reduce(current: ReaderState, sent: Action.UpdateDescriptorsBatch): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            sent.commands,
            listOf(),
            sent.context,
        )
        else -> throwIfConnected(current, sent)
    }

    /**
     * A fetch that needed no batch and a batched fetch both end in FetchingBatteryStats. The stats
     * are created anew from the reported status.
     */
    private fun reduce(current: ReaderState, sent: Action.UpdateDescriptorsDone): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(updateStatus = sent.status),
        )
        is State.FetchUpdateDescriptorsBatch -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(updateStatus = sent.status),
        )
        else -> throwIfConnected(current, sent)
    }

    /**
     * A descriptor failure here ends configuration through ConfigurationFailing, not a transaction
     * decline.
     */
    private fun reduce(current: ReaderState, actionStartTransaction: Action.UpdateDescriptorsFailed): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.ConfigurationFailing(
            current.info,
            actionStartTransaction.error,
            actionStartTransaction.message,
        )
        is State.FetchUpdateDescriptorsBatch -> State.ConfigurationFailing(
            current.info,
            actionStartTransaction.error,
            actionStartTransaction.message,
        )
        else -> throwIfConnected(current, actionStartTransaction)
    }

    /**
     * From Ready, WaitingForAmount and the update states, the transaction starts with only info,
     * stats and configuration carried over. UpdateBatching instead stays in UpdateBatching, keeps
     * its current command and just attaches the transaction.
     */
    private fun reduce(current: ReaderState, sent: Action.StartTransaction): ReaderState = when (current) {
        is State.Ready -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.WaitingForAmount -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateStarted -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateFailed -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateBatch -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateBatching -> State.UpdateBatching(
            current.info,
            current.stats,
            current.configuration,
            current.command,
            sent.transaction,
        )
        else -> throwIfConnected(current, sent)
    }

    /**
     * Descriptor batches are accepted only once the final amount is set. The batch starts with an
     * empty list next to its commands.
     */
    private fun reduce(current: ReaderState, descriptorsBatch: Action.DescriptorFetcherBatch): ReaderState = when (current) {
        is State.HasFinalAmount -> State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptorsBatch.commands,
            listOf(),
        )
        else -> throwIfConnected(current, descriptorsBatch)
    }

    /**
     * A failure before any batch declines the transaction with null in place of the optional
     * value.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed): ReaderState = when (current) {
        is State.HasFinalAmount -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason,
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * If the fetch was canceled meanwhile, the transaction is declined with the stored reason and
     * the delivered descriptors are dropped.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState = when (current) {
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            current.reason,
        )
        is State.FetchDescriptorsBatch -> State.HasDescriptors(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptors.descriptors,
        )
        else -> throwIfConnected(current, descriptors)
    }

    /**
     * States that carry no transaction are returned unchanged rather than rejected.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState = if (current !is TransactionReaderStates) {
        current
    } else {
        when {
            // A request for another transaction leaves the state as it is and is never passed to
            // throwIfConnected.
            current.transaction.id != gratuity.transaction.id -> current
            // Only Total, Extra and Percent are offered to the reader. Any other type gets
            // GratuityTypeNotSupported here, before the version check, whatever the reader's
            // software.
            gratuity.requestType !is GratuityRequestType.Total &&
            gratuity.requestType !is GratuityRequestType.Extra &&
            gratuity.requestType !is GratuityRequestType.Percent -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
            )
            // A reader whose softwareVersionCode is below the type's minPAVersionCode cannot show
            // it. For example, a reader at 5 against a minimum of 6 is refused. A reader at
            // exactly 6 passes.
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
            )
            // The new state takes the transaction from the action, not the current one. Building
            // the command draws the next sequence number.
            current is State.TransactionStarted -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // A retry after an error message builds a fresh command, so it draws a new sequence
            // number instead of reusing the earlier one.
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // Declined, failing and completed transactions absorb a late gratuity request without
            // changing or throwing.
            current is State.TransactionDeclined -> current
            current is TransactionReaderStates.Failing -> current
            current is TransactionReaderStates.Completed -> current
            else -> throwIfConnected(current, gratuity)
        }
    }

    /**
     * Only a state that asked for cancellation, and only for the same transaction id, moves to
     * CancelingGratuity. A mismatched id goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState = when (current) {
        is State.CancelGratuityRequested -> when {
            current.transaction.id == gratuity.id -> {
                current.transaction.gratuity
                State.CancelingGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    gratuity.reason,
                )
            }
            else -> throwIfConnected(current, gratuity)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * A gratuity failure declines the transaction only while it is started or has a gratuity
     * provided, and only for a matching id.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState = when (current) {
        is State.TransactionStarted -> when {
            current.transaction.id == gratuity.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
            else -> throwIfConnected(current, gratuity)
        }
        is State.GratuityProvided -> when {
            current.transaction.id == gratuity.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
            else -> throwIfConnected(current, gratuity)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * GratuityTypeNotSupported is accepted here as well, so a transaction can go on after its
     * gratuity type was refused. The action's transaction replaces the stored one.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue): ReaderState = when (current) {
        is State.TransactionStarted -> when {
            current.transaction.id == value.transaction.id -> State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
            else -> throwIfConnected(current, value)
        }
        is State.GratuityProvided -> when {
            current.transaction.id == value.transaction.id -> State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
            else -> throwIfConnected(current, value)
        }
        is State.GratuityTypeNotSupported -> when {
            current.transaction.id == value.transaction.id -> State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
            else -> throwIfConnected(current, value)
        }
        else -> throwIfConnected(current, value)
    }

    /**
     * The error message is shown only from GratuityProvided, keeping the request type,
     * maxPercentage and allowCents so the request can be repeated.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when (current) {
        is State.GratuityProvided -> when {
            current.transaction.id == message.id -> State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
            )
            else -> throwIfConnected(current, message)
        }
        else -> throwIfConnected(current, message)
    }

    /**
     * An installment failure declines from either HasGratuityValue or WaitingForInstallment when
     * the id matches.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState = when (current) {
        is State.HasGratuityValue -> when {
            current.transaction.id == installment.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
            else -> throwIfConnected(current, installment)
        }
        is State.WaitingForInstallment -> when {
            current.transaction.id == installment.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
            else -> throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * The message state starts with null in its last field.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment): ReaderState = when (current) {
        is State.HasGratuityValue -> when {
            current.transaction.id == installment.id -> State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null,
            )
            else -> throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * An option can be selected only while waiting for an installment choice.
     */
    private fun reduce(current: ReaderState, gratuity: Action.SelectInstallment): ReaderState = when (current) {
        is State.WaitingForInstallment -> when {
            current.transaction.id == gratuity.id -> State.InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.option,
            )
            else -> throwIfConnected(current, gratuity)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * The amount can follow a gratuity value directly or come after an installment choice. Either
     * way the action's transaction is the one kept.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when (current) {
        is State.HasGratuityValue -> when {
            current.transaction.id == amount.transaction.id -> State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction,
            )
            else -> throwIfConnected(current, amount)
        }
        is State.InstallmentSelected -> when {
            current.transaction.id == amount.transaction.id -> State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction,
            )
            else -> throwIfConnected(current, amount)
        }
        else -> throwIfConnected(current, amount)
    }

    /**
     * The start command is built here with the next sequence number, so it comes after any
     * gratuity command drawn earlier.
     */
    private fun reduce(current: ReaderState, startTransaction: Action.InitTransaction): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionFetchingCardState(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            startTransaction.context,
            startTransaction.command.toCroneCommand(sequence.nextValue()),
        )
        else -> throwIfConnected(current, startTransaction)
    }

    private fun reduce(
        current: ReaderState,
        auth: RequestAuth,
    ): ReaderState = when (current) {
        is State.TransactionConfirmedByReader -> when (
            current.transaction.id == auth.id
        ) {
            true -> State.TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
            else -> throwIfConnected(current, auth)
        }
        else -> throwIfConnected(current, auth)
    }

    private fun reduce(
        current: ReaderState,
        validation: RequestValidation,
    ): ReaderState = when (current) {
        is State.TransactionCanceledByReader -> when (
            current.transaction.id == validation.id
        ) {
            true ->
                State.TransactionValidating(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    validation.config,
                    validation.response,
                    false
                )
            false -> throwIfConnected(current, validation)
        }
        else -> throwIfConnected(current, validation)
    }

    private fun reduce(
        current: ReaderState,
        failed: InitTransactionFailed,
    ): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        is State.TransactionInitializationFailed -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    private fun reduce(
        current: ReaderState,
        batch: TransactionAuthorizerBatch,
    ): ReaderState {
        var mutableState: ReaderState = current

        mutableState = when (current) {
            is TransactionAuthCanceled -> when (current.transaction.id == batch.id) {
                true ->
                    State.TransactionValidating(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        batch.transactionConfig,
                        listOf(current.event.rawData()),
                        false
                    )
                else -> mutableState
            }
            else -> mutableState
        }

        mutableState = when (current) {
            is TransactionAuthRequired -> when (current.transaction.id == batch.id) {
                true -> State.TransactionAuthBatch(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    batch.transactionConfig,
                    batch.commands,
                    emptyList(),
                    emptyList(),
                    batch.approvedPayload,
                    batch.declinedPayload
                )
                else -> mutableState
            }
            else -> mutableState
        }

        mutableState = when (current) {
            is TransactionAuthFastContactlessRequestSent -> when (
                current.transaction.id == batch.id
            ) {
                true -> State.TransactionAuthBatch(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    batch.transactionConfig,
                    batch.commands,
                    emptyList(),
                    emptyList(),
                    batch.approvedPayload,
                    batch.declinedPayload
                )
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        command: TransactionAuthorizerRunCommand,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            command.command,
            current.approvedPayload,
            current.declinedPayload
        )
        is TransactionAuthBatchStandby -> State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            command.command,
            current.approvedPayload,
            current.declinedPayload
        )
        else -> throwIfConnected(current, command)
    }

    private fun reduce(
        current: ReaderState,
        failed: TransactionAuthorizerFailed,
    ): ReaderState {
        var mutableState: ReaderState = current

        mutableState = when (current) {
            is TransactionAuthorizerState -> when (current.transaction.id == failed.id) {
                true -> when (current) {
                    is TransactionAuthFastContactlessRequestSent -> {
                        when {
                            current.isDetachedFromReader -> {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            current.isTxStopped -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            failed.sendAbort -> {
                                State.TransactionCanceling(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    failed.reason,
                                    false,
                                    null,
                                    current.transactionConfig,
                                )
                            }
                            else -> {
                                State.TransactionCanceling(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    failed.reason,
                                    true,
                                    null,
                                    null
                                )
                            }
                        }
                    }
                    is TransactionAuthFastContactlessApproveOnHold ->
                        when {
                            current.isDetachedFromReader -> {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            else -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                        }
                    is TransactionAuthFastContactlessApproved ->
                        when {
                            current.isDetachedFromReader -> {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            else -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                        }
                    is TransactionAuthRequired -> {
                        when {
                            current.isTxStopped -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            else -> {
                                State.TransactionCanceling(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    failed.reason,
                                    true,
                                    null
                                )
                            }
                        }
                    }
                    is TransactionAuthCanceled -> {
                        State.TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            failed.reason
                        )
                    }
                    else -> {
                        State.TransactionCanceling(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            failed.reason,
                            true,
                            null
                        )
                    }
                }
                else -> mutableState
            }
            else -> mutableState
        }
        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        failed: TransactionAuthorizerFastContactlessFailed,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is TransactionAuthorizerState -> when (current.transaction.id == failed.id) {
                true -> {
                    when (current) {
                        is TransactionAuthFastContactlessDeclined -> {
                            when {
                                current.isDetachedFromReader -> {
                                    State.TransactionFailedDetachedFromReader(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                                else -> {
                                    State.TransactionDeclined(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                            }
                        }
                        is TransactionAuthFastContactlessApproveOnHold ->
                            when {
                                current.isDetachedFromReader -> {
                                    State.TransactionFailedDetachedFromReader(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                                else -> {
                                    State.TransactionDeclined(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                            }
                        is TransactionAuthFastContactlessApproved ->
                            when {
                                current.isDetachedFromReader -> {
                                    State.TransactionFailedDetachedFromReader(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                                else -> {
                                    State.TransactionDeclined(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                            }
                        else -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                failed.reason
                            )
                        }
                    }
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        done: TransactionAuthorizerBatchDone,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )
        is TransactionAuthBatchStandby -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )
        is OnlinePinEntrance,
        is TransactionAuthBatchDone -> {
            current
        }
        else -> throwIfConnected(current, done)
    }

    private fun reduce(
        current: ReaderState,
        request: TransactionAuthorizerFastContactLessRequest,
    ): ReaderState {
        var mutableState = current
        mutableState = when (current) {
            is TransactionAuthRequired -> when (current.transaction.id == request.id) {
                true -> {
                    State.TransactionAuthFastContactlessRequestSent(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        isTxStopped = current.isTxStopped
                    )
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        abort: TransactionAuthorizerFastContactlessAbort,
    ): ReaderState {
        var mutableState = current
        mutableState = when (current) {
            is FastContactlessCommandFailed -> when (current.transaction.id == abort.id) {
                true -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        abort.failureReason
                    )
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        reader: TransactionAuthorizerFcCompletedDetachedFromReader,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is FastContactlessDisplayApprovedMessageFailed -> when (current.transaction.id == reader.id) {
                true -> {
                    State.TransactionCompletedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        reader.approvedPayload
                    )
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        hold: TransactionAuthorizerFastContactlessApproveOnHold,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.approvedPayload,
                false
            )
        }
        is TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.approvedPayload,
                false
            )
        }
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessApproveOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    private fun reduce(
        current: ReaderState,
        hold: TransactionAuthorizerFastContactlessDeclinedOnHold,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.declinedPayload,
                false
            )
        }
        is TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.declinedPayload,
                false
            )
        }
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessDeclinedOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    private fun reduce(
        current: ReaderState,
        restart: TransactionAuthorizerFastContactlessRestart,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is TransactionAuthFastContactlessDeclined -> when (
                current.transaction.id == restart.transaction.id
            ) {
                true -> {
                    when (current.isDetachedFromReader) {
                        true -> {
                            State.TransactionFailedDetachedFromReader(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                restart.failureReason
                            )
                        }
                        else -> {
                            State.HasFinalAmount(
                                current.info,
                                current.stats,
                                current.configuration,
                                restart.transaction
                            )
                        }
                    }
                }
                else -> {
                    mutableState
                }
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        status: GetCardStatus,
    ): ReaderState = when (current) {
        is ApprovedMessageShown -> when (current.transaction.id == status.transactionId) {
            true -> {
                State.WaitingCardStatus(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            }
            else -> {
                current
            }
        }
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: ShowRemoveCardMessage,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is RemoveCardState.CardStatus -> when (
                current.transaction.id == message.command.transactionId
            ) {
                true -> {
                    State.ShowingRemoveCardMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        message.command
                    )
                }
                else -> {
                    current
                }
            }
            else -> {
                current
            }
        }

        return mutableState
    }

    // Every reducer returns a new state for the current one and the action, and never mutates the
    // current state. An action whose transaction id does not match the current transaction returns
    // current unchanged, so late or stale actions are ignored.
    private fun reduce(
        current: ReaderState,
        signatureCollected: Action.TransactionSignatureCollected,
    ): ReaderState = when (current) {
        is SignatureCollecting -> {
            // A collected signature always resets isDetachedFromReader to false. The approval from
            // SignatureCollected then copies that false value.
            if (current.transaction.id == signatureCollected.id) SignatureCollected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = current.merchantInfo,
                payload = current.payload,
                signature = signatureCollected.signature,
                isDetachedFromReader = false,
            )
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        signatureCollectFailed: Action.TransactionSignatureFailed,
    ): ReaderState = when (current) {
        is TransactionSignatureCollectorState -> {
            // This matches any TransactionSignatureCollectorState, not only SignatureCollecting. A
            // failed signature declines the transaction and leaves showFailureMessage at its
            // default.
            if (current.transaction.id == signatureCollectFailed.id) TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = signatureCollectFailed.reason
            )
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        failed: Action.SetValidationFailed,
    ): ReaderState = when (current) {
        is TransactionValidating -> {
            if (current.transaction.id == failed.id) {
                // The detached flag decides the outcome. A detached validation fails with
                // failureReason, and an attached one is declined with the same reason.
                if (current.isDetachedFromReader) TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason
                )
                else TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason
                )
            }
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        validated: Action.SetTransactionValidated,
    ): ReaderState = when (current) {
        is TransactionValidating -> {
            if (current.transaction.id == validated.id) TransactionValidated(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = validated.payload,
                isDetachedFromReader = current.isDetachedFromReader
            )
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionValidationRestart,
    ): ReaderState = when (current) {
        is TransactionValidating -> {
            // The match uses the id of the transaction carried by the restart. When still
            // attached, the flow drops back to HasFinalAmount with restart.transaction rather than
            // the current one. transactionConfig is discarded, so validation starts again from the
            // final amount.
            if (current.transaction.id == restart.transaction.id) {
                // A detached validation cannot be restarted on the reader, so it ends as
                // TransactionFailedDetachedFromReader with the restart's failure reason.
                if (current.isDetachedFromReader) TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = restart.failureReason
                )
                else HasFinalAmount(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = restart.transaction
                )
            }
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: Action.ShowPaymentCanceledMessage,
    ): ReaderState = when (current) {
        is TransactionDeclined -> {
            // showFailureMessage picks the path. When true, the canceled message is shown first.
            // When false, the flow goes straight to PaymentCanceledMessageShown.
            if (current.transaction.id == message.transactionId) if (current.showFailureMessage) {
                ShowingPaymentCanceledMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    message = message.message
                )
            }
            else {
                // With showFailureMessage false, the declined transaction skips the canceled
                // message entirely.
                PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason
                )
            }
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: Action.ShowThankYouMessage,
    ): ReaderState = when (current) {
        is CardIsRemoved -> {
            // The thank-you message is reachable only after the card is removed.
            if (current.transaction.id == message.transactionId) ShowingThankYouMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = message.message
            )
            else current
        }

        else -> current
    }

    // No transaction id is checked. Only TransactionCompleted moves on, and it drops the
    // transaction to fetch battery stats. Every other state is handed to throwIfConnected.
    private fun reduce(
        current: ReaderState,
        stopped: Action.StopTransaction,
    ): ReaderState = when (current) {
        is TransactionCompleted -> FetchingBatteryStats(
            info = current.info,
            configuration = current.configuration,
            stats = current.stats
        )

        else -> throwIfConnected(current, stopped)
    }

    private fun reduce(
        current: ReaderState,
        transactionApproved: Action.TransactionApproved,
    ): ReaderState = when (current) {
        is TransactionValidated -> {
            // The action's payload replaces the one held by the validated state.
            if (current.transaction.id == transactionApproved.id) TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = transactionApproved.payload,
                isDetachedFromReader = current.isDetachedFromReader,
            )
            else current
        }

        is SignatureCollected -> {
            if (current.transaction.id == transactionApproved.id) {
                TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = transactionApproved.payload,
                    isDetachedFromReader = current.isDetachedFromReader,
                )
            }
            else {
                // A mismatched id leaves the collected signature in place.
                current
            }
        }
        is TransactionAuthFastContactlessApproved -> {
            // fast contactless approved
            if (current.transaction.id == transactionApproved.id) TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = transactionApproved.payload,
                isDetachedFromReader = current.isDetachedFromReader,
                isFastContactlessTx = true,
            )
            else current
        }

        else -> throwIfConnected(current, transactionApproved)
    }

    private fun reduce(
        current: ReaderState,
        stateMessage: Action.ShowApprovedMessage,
    ): ReaderState = when (current) {
        is TransactionApproved -> {
            // isFastContactlessTx is copied so later steps can still tell a fast contactless
            // approval apart.
            if (current.transaction.id == stateMessage.transactionId) DisplayApprovedMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = stateMessage.message,
                isFastContactlessTx = current.isFastContactlessTx,
            )

            else current
        }

        else -> current
    }

    // Both ShowingApprovedMessage and a TransactionReaderStates.Approved state lead to
    // ApprovedMessageShown. An approval whose message was never displayed can therefore still be
    // marked as shown.
    private fun reduce(
        current: ReaderState,
        stateMessage: Action.SetApprovedMessageShown,
    ): ReaderState = when (current) {
        is ShowingApprovedMessage -> {
            if (current.transaction.id == stateMessage.transactionId) ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
            )
            else current
        }
        is TransactionReaderStates.Approved -> {
            if (current.transaction.id == stateMessage.transactionId) ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
            )
            else current
        }
        else -> current
    }

    // No transaction id is compared here. Whatever transaction is in TransactionValidated or
    // TransactionAuthFastContactlessApproved gets the action's merchantInfo, payload and message.
    private fun reduce(
        current: ReaderState,
        signatureInProgress: Action.TransactionRequireSignature,
    ): ReaderState = when (current) {
        is TransactionValidated -> {
            // Signature collection starts from a validated transaction.
            SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = signatureInProgress.merchantInfo,
                payload = signatureInProgress.payload,
                message = signatureInProgress.message
            )
        }

        is TransactionAuthFastContactlessApproved -> {
            // A fast contactless approval can still require a signature before it becomes
            // TransactionApproved.
            SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = signatureInProgress.merchantInfo,
                payload = signatureInProgress.payload,
                message = signatureInProgress.message
            )
        }

        else -> throwIfConnected(current, signatureInProgress)
    }

    // The card can be removed from any of three states with the same id. Each keeps the payload in
    // CardIsRemoved for the thank-you message.
    private fun reduce(current: ReaderState, cardRemove: Action.RemoveCard): ReaderState =
        when (current) {
            is CardPresentStatus -> {
                if (current.transaction.id == cardRemove.transactionId) CardIsRemoved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                else current
            }

            is ApprovedMessageShown -> {
                if (current.transaction.id == cardRemove.transactionId) CardIsRemoved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                else current
            }

            is RemoveCardMessageShown -> {
                if (current.transaction.id == cardRemove.transactionId) CardIsRemoved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                else current
            }

            else -> current
        }

    private fun reduce(
        current: ReaderState,
        stateCancelTransaction: Action.CancelTransaction,
    ): ReaderState {
        return when (current) {
            // Only transaction states carry an id, so any other state ignores a cancel. A cancel
            // for a different transaction id also leaves the state unchanged.
            !is TransactionReaderStates -> current
            else -> when (current.transaction.id == stateCancelTransaction.transactionId) {
                // Branches are tried in order, so a state matching more than one type takes the
                // first branch. States left out fall through to the final else and ignore the
                // cancel.
                true -> when (current) {
                    is TransactionStarted -> TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = stateCancelTransaction.reason,
                        showFailureMessage = stateCancelTransaction.showFailureMessage
                    )

                    is ShowingWaitingForInstallmentMessage -> ShowingWaitingForInstallmentMessage(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        options = current.options,
                        message = current.message,
                        failure = stateCancelTransaction.reason
                    )

                    is WaitingForInstallment -> TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = stateCancelTransaction.reason
                    )

                    is WaitingForGratuity -> CancelGratuityRequested(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        requestType = current.requestType,
                        maxPercentage = current.maxPercentage,
                        allowCents = current.allowCents,
                        reason = stateCancelTransaction.reason
                    )

                    is ShowingGratuityErrorMessage -> {
                        // The state is rebuilt unchanged except that the cancel reason is recorded
                        // as its failure. The gratuity error message stays on screen and is not
                        // replaced here.
                        ShowingGratuityErrorMessage(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            error = current.error,
                            message = current.message,
                            failure = stateCancelTransaction.reason
                        )
                    }

                    is GratuityErrorMessageShown -> TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = stateCancelTransaction.reason,
                        showFailureMessage = true
                    )

                    is FetchDescriptorsBatch -> FetchDescriptorsCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = stateCancelTransaction.reason
                    )

                    is HasDescriptors -> {
                        // Once descriptors are loaded, a cancel declines directly with the failure
                        // message shown.
                        TransactionDeclined(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = null,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = true
                        )
                    }

                    is TransactionFetchingCardState -> {
                        // The fetch in progress is not interrupted. The state is rebuilt with the
                        // cancel reason stored as its scheduled failure, so the cancel is held until that
                        // step moves on.
                        TransactionFetchingCardState(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            context = current.context,
                            descriptors = current.descriptors,
                            command = current.command,
                            scheduledFailure = stateCancelTransaction.reason
                        )
                    }

                    is TransactionInitializing -> {
                        // Like the card fetch case, initialization keeps going with the cancel
                        // reason stored as its scheduled failure instead of leaving the state.
                        TransactionInitializing(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            descriptors = current.descriptors,
                            context = current.context,
                            command = current.command,
                            scheduledFailure = stateCancelTransaction.reason
                        )
                    }

                    is TransactionInitialized -> {
                        // Once the reader has initialized, a cancel must go through
                        // TransactionCanceling. showFailureMessage is false here, unlike the
                        // declined paths below.
                        TransactionCanceling(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = false
                        )
                    }

                    is TransactionMessageFromReader -> {
                        TransactionCanceling(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = false
                        )
                    }

                    is PinEntrance -> PinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                    is OnlinePinEntrance -> OnlinePinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        transactionConfig = current.transactionConfig,
                    )

                    is SignatureCollecting -> SignatureCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        merchantInfo = current.merchantInfo,
                        payload = current.payload
                    )

                    is GratuityTypeNotSupported -> {
                        // An unsupported gratuity type is declined with showFailureMessage true. A
                        // cancel from TransactionStarted takes showFailureMessage from the action,
                        // and one from WaitingForInstallment uses the default.
                        TransactionDeclined(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = null,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = true
                        )
                    }

                    else -> current
                }

                else -> current
            }
        }
    }

    // A repeated SetReady while SwitchingToReady is absorbed. SetReady during
    // SwitchingToWaitingForAmount is dropped as well, so the switch already under way wins.
    private fun reduce(
        current: ReaderState,
        ready: Action.SetReady,
    ): ReaderState = when (current) {
        is Configured -> SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = ready.message
        )

        is WaitingForAmount -> SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = ready.message
        )

        is SwitchingToReady -> current
        is SwitchingToWaitingForAmount -> current
        else -> throwIfConnected(current, ready)
    }

    // This mirrors SetReady. Configured and Ready start the switch, and a request arriving while
    // either switch is running leaves the state unchanged.
    private fun reduce(
        current: ReaderState,
        waitingForAmount: Action.SetWaitingForAmount,
    ): ReaderState = when (current) {
        is Configured -> {
            // The action's message is the one shown during the switch.
            SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = waitingForAmount.message
            )

        }

        is Ready -> {
            SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = waitingForAmount.message
            )
        }

        is SwitchingToReady, is SwitchingToWaitingForAmount -> current
        else -> throwIfConnected(current, waitingForAmount)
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
                throwIfConnected(current, updating)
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
                throwIfConnected(current, progress)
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
                throwIfConnected(current, failed)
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
                throwIfConnected(current, batch)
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
                throwIfConnected(current, command)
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
                throwIfConnected(current, rebooting)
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
                throwIfConnected(current, reconnect)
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
                    transactionConfig = null,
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

            val cardPresenceState = if(cardPresented.toInt() == 1)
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

    private fun onConfigurationResponse(current: ConfigurationBatch, previous: CroneCommand?, response: CroneCommand): ReaderState =
        if (previous != null && previous.sequence == response.sequence)
            current.copy(results = current.results + response.rawData())
        else current

    private fun onFetchDescriptorsResponse(current: DatecsDescriptorsFetcherStates, previous: CroneCommand?, response: CroneCommand): ReaderState =
        if (previous != null && previous.sequence == response.sequence)
            /**
             * If the fetch was canceled while a command was in flight, its matching response ends
             * the transaction as declined with the stored cancel reason. The payload is discarded.
             */
            when (current) {
                is FetchDescriptorsBatch -> current.copy(results = current.results + response.rawData())
                is FetchDescriptorsCanceled -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
                else -> current
            }
        else current

    private fun onFetchUpdateDescriptorsResponse(current: FetchUpdateDescriptorsBatch, previous: CroneCommand?, response: CroneCommand): ReaderState =
        if (previous != null && previous.sequence == response.sequence)
            current.copy(results = current.results + response.rawData())
        else current

    private fun onInitTransaction(current: ReaderState, response: CroneCommand): ReaderState =
        when {
            // Only TransactionInitializing can receive this response; any other state is a
            // protocol error.
            current !is TransactionInitializing -> throw UnexpectedResponseForState(current, response)
            // A reader-side failure takes priority over a failure the app scheduled while waiting.
            response.status != 0 ->
                TransactionInitializationFailed(current.info, current.stats, current.configuration, current.transaction, current.context)
            // A failure scheduled during initialization is acted on now by canceling, instead of
            // moving the transaction forward.
            current.scheduledFailure != null -> TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.scheduledFailure,
                false
            )
            else -> TransactionInitialized(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context
            )
        }

    private fun onDeviceInfo(current: ReaderState, response: CroneCommand): ReaderState =
        if (response.status == 0) {
            val info = response.toDeviceInfo()
            // A reply missing the serial or the software field makes the reader Invalid, even when
            // the status is 0.
            if (info.serial != null && info.software != null)
                // Outside Unknown and FetchingBatteryStats a valid device-info reply changes
                // nothing. If the reader reports no capabilities, NotConfigured gets a fixed
                // default set.
                when (current) {
                    is Unknown -> NotConfigured(
                        CardReaderInfo(
                            ReaderModel.DatecsV1,
                            name,
                            ReaderColor.Unknown,
                            info.serial,
                            info.capabilities ?: ReaderCapabilities(true, true, true, false, false),
                            info.software,
                            info.dukptKsnSize
                        )
                    )

                    is FetchingBatteryStats -> FetchingCardPresenceStats(
                        current.info,
                        current.configuration,
                        current.stats.copy(batteryState = info.batteryState ?: current.stats.batteryState)
                    )

                    else -> current
                }
            else Invalid
        } else Invalid

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState =
        when {
            // An invalid response or a non-zero status disconnects from any state. In
            // TransactionCanceling the CVM is still applied to the transaction, but the canceling
            // state is kept.
            response.isValid && response.status == 0 -> when (current) {
                is TransactionInitialized -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is TransactionMessageFromReader -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is PinEntrance -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is TransactionCanceling -> current.apply { transaction.mutate(response.toCvm()) }
                else -> throw UnexpectedResponseForState(current, response)
            }
            else -> Disconnecting
        }

    /**
     * A completion that arrives after validation has started is ignored. A reader-side cancel
     * still leads to auth, with the extra flag set to true.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is OnlinePinEntrance -> TransactionAuthRequired(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, listOf(response.rawData()))
            is OnlinePinEntranceCanceledByReader -> TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                true
            )
            is TransactionValidating, is TransactionValidated -> current
            else -> throw UnexpectedResponseForState(current, response)
        }

    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0 && command.size == 1) {
            // The one payload value replaces digits; it is not appended.
            val digit = command[0].toInt()
            when (current) {
                is PinEntrance -> current.copy(digits = digit)
                is OnlinePinEntrance -> current.copy(digits = digit)
                is PinEntranceCanceledByApp -> current.copy(digits = digit)
                is OnlinePinEntranceCanceledByApp -> current.copy(digits = digit)
                else -> throw UnexpectedResponseForState(current, command)
            }
        } else Disconnecting

    /**
     * A cancel that the app already started is left as it is. Only a reader-initiated cancel
     * changes the state.
     */
    private fun onPinEntranceCanceled(current: ReaderState, response: CroneCommand): ReaderState =
        if (response.status == 0)
            when (current) {
                is PinEntrance -> PinEntranceCanceledByReader(current.info, current.stats, current.configuration, current.transaction, current.digits, current.descriptors, current.context)
                is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.transactionConfig
                )
                is PinEntranceCanceledByApp -> current
                else -> current
            }
        else Disconnecting

    private fun onDeviceCvmRequired(current: ReaderState, response: CroneCommand): ReaderState =
        when {
            // Unlike most handlers, a non-zero status here leaves the state unchanged instead of
            // disconnecting.
            response.status == 0 ->
                when (current) {
                    is TransactionInitialized -> TransactionMessageFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        current.descriptors,
                        current.context
                    )
                    is TransactionMessageFromReader -> when (current.message) {
                        // When the message is already OnDeviceCVMRequired, the same instance is
                        // returned, so a repeated notice produces no new state.
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired -> current
                        else -> current.copy(message = TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired)
                    }
                    else -> current
                }
            else -> current
        }

    /**
     * Only Ready and WaitingForAmount record the power source. In every other state the event is
     * dropped.
     */
    private fun onChargeStateChanged(current: ReaderState, enabled: Boolean): ReaderState =
        when (current) {
            is Ready -> current.copy(stats = current.stats.copy(isCharging = enabled))
            is WaitingForAmount -> current.copy(stats = current.stats.copy(isCharging = enabled))
            else -> current
        }

    /**
     * An acknowledged display command moves each Showing or Switching state to its shown or next
     * state. A non-zero status disconnects.
     */
    private fun onDisplayText(current: ReaderState, response: CroneCommand): ReaderState =
        if (response.status == 0)
            when (current) {
                is ConfigurationStarting -> ConfigurationStarted(current.info, current.configurationContext)
                is ConfigurationFailing -> ConfigurationFailed(current.info, current.error)
                is SwitchingToReady -> Ready(current.info, current.stats, current.configuration)
                is SwitchingToWaitingForAmount -> WaitingForAmount(current.info, current.stats, current.configuration)
                is ShowingPaymentCanceledMessage -> PaymentCanceledMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.reason
                )
                is DisplayApprovedMessage -> ShowingApprovedMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                is ShowingThankYouMessage -> ThankYouMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                is SwitchingToUpdating -> UpdateStarted(current.info, current.stats, current.configuration)
                is ShowingGratuityErrorMessage -> when {
                    // A failure that is still pending wins over showing the gratuity error, so the
                    // transaction is declined.
                    current.failure != null -> TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.failure
                    )
                    else -> GratuityErrorMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.error
                    )
                }
                is ShowingWaitingForInstallmentMessage -> when {
                    // Installment waiting starts only when no failure is pending; otherwise the
                    // transaction is declined.
                    current.failure == null -> WaitingForInstallment(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.options
                    )
                    else -> TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.failure
                    )
                }
                is ShowingRemoveCardMessage -> RemoveCardMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                else -> current
            }
        else Disconnecting

    /**
     * Any nonzero status ends in Disconnecting whatever the current state is, so this check has to
     * stay ahead of the state branches. Every successful entry starts with zero digits, including
     * a repeat start from PinEntrance, which discards the digits counted so far.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> Disconnecting
        current is TransactionInitialized -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                descriptors,
                context
            )
        }
        current is TransactionMessageFromReader -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                descriptors,
                context
            )
        }

        current is TransactionAuthBatchDone -> with(current) {
            OnlinePinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                transactionConfig
            )
        }

        current is PinEntrance -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                descriptors,
                context
            )
        }

        /**
         * These states disconnect instead of throwing. Any other state not matched above is
         * treated as a protocol error.
         */
        current is Unknown
                || current is TransactionCanceled
                || current is TransactionCanceling
                || current is PinEntranceCanceledByApp
                || current is AttachedToTransport
        -> Disconnecting
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * App-side PIN cancellations return to PIN entry and keep the digit count they held. A cancel
     * acknowledgement therefore resumes PIN input rather than ending the transaction.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand) = when {
        current is PinEntranceCanceledByApp -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                digits,
                descriptors,
                context
            )
        }
        current is OnlinePinEntranceCanceledByApp -> with(current) {
            OnlinePinEntrance(
                info,
                stats,
                configuration,
                transaction,
                digits,
                transactionConfig
            )
        }
        current is TransactionCanceledByReader -> current
        // A status of 30 while canceling turns the result into a decline. This branch must stay
        // above the plain TransactionCanceling branch, which matches every status.
        current is TransactionCanceling && command.status == 30 -> with(current) {
            TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                reason,
                showFailureMessage
            )
        }
        current is TransactionCanceling -> with(current) {
            TransactionCanceled(
                info,
                stats,
                configuration,
                transaction,
                reason,
                showFailureMessage,
                transactionConfig
            )
        }
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * A completion in a pre-authorisation state means the reader ended the transaction, so it is
     * marked canceled. The raw response is kept as the only result entry.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand) = when {
        // The two states before PIN entry pass PaymentMethod.Chip to toPaymentMethod, where the
        // later states pass no argument.
        current is TransactionInitialized -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context
            )
        }
        current is TransactionMessageFromReader -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context
            )
        }
        current is PinEntrance -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }
        current is PinEntranceCanceledByReader -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }
        current is PinEntranceCanceledByApp -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }
        current is Disconnecting -> current
        current is TransactionConfirmedByReader -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }

        current is ConfigurationStarting
                || current is Unknown
        -> Disconnecting
        current is TransactionInitializing -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }

        // Online PIN and auth-batch completions go on to validation with the transaction left as
        // it is. The reader-cancelled online PIN case below is marked canceled but still goes
        // through validation.
        current is OnlinePinEntrance -> with(current) {
            TransactionValidating(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                listOf(response.rawData()),
                false
            )
        }

        current is OnlinePinEntranceCanceledByReader -> with(current) {
            TransactionValidating(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                transactionConfig,
                listOf(response.rawData()),
                false
            )
        }

        current is TransactionAuthBatchDone -> with(current) {
            TransactionValidating(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                listOf(response.rawData()),
                false
            )
        }

        // The state stays TransactionCanceling but now holds this response. The later cancel
        // acknowledgement decides between declined and canceled.
        current is TransactionCanceling -> with(current) {
            TransactionCanceling(
                info,
                stats,
                configuration,
                transaction,
                reason,
                showFailureMessage,
                response,
                transactionConfig
            )
        }

        // A completion after the cancel was already acknowledged is reported as a decline.
        current is TransactionCanceled -> with(current) {
            TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                reason,
                showFailureMessage
            )
        }
        // These states are past completion, so a further completion leaves them unchanged.
        current is TransactionValidating
                || current is TransactionValidated
                || current is TransactionAuthFastContactlessRequestSent
                || current is TransactionAuthFastContactlessApproved
                || current is TransactionApproved
                || current is DisplayApprovedMessage
                || current is SignatureCollecting
        -> current
        // Fast contactless outcomes that were put on hold are released once the reader reports
        // completion.
        current is TransactionAuthFastContactlessApproveOnHold -> with(current) {
            TransactionAuthFastContactlessApproved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                approvedPayload,
                isDetachedFromReader
            )
        }

        current is TransactionAuthFastContactlessDeclinedOnHold -> with(current) {
            TransactionAuthFastContactlessDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                declinedPayload,
                isDetachedFromReader
            )
        }

        // A successful completion is not accepted while authorisation is still required. Only a
        // failing status turns into an auth cancellation.
        current is TransactionAuthRequired -> when {

            response.status == 0 -> throw UnexpectedResponseForState(
                current,
                response
            )
            else -> with(current) {
                TransactionAuthCanceled(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    transactionConfig,
                    response
                )
            }
        }
        current is AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * A failing status is ignored. The message is shown only from TransactionInitialized, and
     * every other state is kept as it is.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        current is TransactionInitialized -> with(current) {
            TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                descriptors,
                context
            )
        }
        else -> current
    }

    /**
     * Unlike onTryOtherCard, this also replaces a message already shown with InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        current is TransactionInitialized -> with(current) {
            TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors,
                context
            )
        }
        current is TransactionMessageFromReader -> with(current) {
            TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors,
                context
            )
        }
        else -> current
    }

    /**
     * Only a response whose sequence equals the pending command's sequence moves the state. A null
     * command or a mismatched response leaves the state unchanged.
     */
    private fun onUpdateBatchResponse(
        current: UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand
    ) = when {
        command?.sequence == response.sequence -> {

            val updateStatus = current.stats.updateStatus

            // Batch responses are only valid while an update is in progress. Any other update
            // status is treated as a broken invariant.
            if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress)
                throw AssertionError("Not expected update state [$updateStatus] for current state [$current]")

            // The raw response is appended to the collected results, and the command list is
            // carried over unchanged.
            val progress = with(updateStatus) {
                DatecsSoftwareUpdater.Status.InProgress(
                    results + response.rawData(),
                    commands,
                    context
                )
            }

            val stats = current.stats.copy(updateStatus = progress)

            // If a transaction was waiting on the update, the machine returns to
            // TransactionStarted. Otherwise it goes back to UpdateBatch for the next step.
            when {
                current.transaction != null -> TransactionStarted(
                    current.info,
                    stats,
                    current.configuration,
                    current.transaction
                )
                else -> UpdateBatch(
                    current.info,
                    stats,
                    current.configuration
                )
            }
        }
        else -> current
    }

    /**
     * The action runs later on the events loop rather than in the caller's frame, so the caller
     * never sees its resulting state.
     */
    private fun post(action: Action) = loop.post {
        this.action(
            action
        )
    }

    /**
     * Returns the state unchanged when the reader is not connected. It throws when connected,
     * because the action is only allowed without a connection.
     */
    private fun throwIfConnected(current: ReaderState, action: Action) = when {
        current.isConnected() -> throw UnexpectedActionForState(current, action)
        else -> current
    }
    /**
     * Translates one reader command into a reader action and returns the outcome for the caller.
     * Every branch but the last passes on the Boolean from action unchanged. Three
     * accessibility-mode commands from TransactionReaderCommands throw AssertionError instead of
     * returning, so callers must never send them to this reader. Any command type with no branch
     * of its own falls through to the generic Action.Request wrapper. There its result is negated
     * before being returned, so a false from action comes back as true and a true comes back as
     * false. Code that reads the return value must keep that inversion in mind for wrapped
     * commands.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Only the runtime class name is logged, never the command's fields, so payloads,
        // signatures and transaction data in the commands stay out of the log. Because it runs
        // before the when, every command is logged, including the accessibility ones that then
        // throw.
        logger.d("Command: " + command::class.java.simpleName)

        // Kotlin checks these type tests from top to bottom and takes the first match. If one
        // command class ever satisfies more than one is-check, the earlier branch wins and the
        // later one is never reached, so reordering branches can change which action runs. The
        // else at the bottom catches every command type not listed above. A new command added
        // elsewhere therefore compiles without a change here, but it is routed through
        // Action.Request with its result inverted instead of failing to build, so new command
        // types need their own branch if that is not wanted. Most branches copy fields from the
        // command into the action one to one. A few differ: FastContactlessDeclinedOnHold passes
        // command.transaction.id rather than a bare id, and ShowRemoveCardMessage passes the whole
        // command object. Actions such as Connect, Disconnect, StopTransaction, UpdateSetBatch and
        // the update restart, reconnect and reboot-timeout steps carry no data, and the command's
        // fields are not forwarded.
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(
                Action.ConfigurationStart(
                    command.message,
                    command.context
                )
            )

            is ReaderConfigurator.Command.Batch -> action(
                Action.ConfigurationBatch(
                    command.commands,
                    command.context
                )
            )

            is ReaderConfigurator.Command.BatchResult -> action(
                Action.ConfigurationBatchResult(
                    command.results,
                    command.context
                )
            )

            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport
                )
            )

            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(
                Action.ConfigurationFailed(
                    command.error,
                    command.message
                )
            )

            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(
                Action.UpdateDescriptorsBatch(
                    command.context,
                    command.commands
                )
            )

            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(
                Action.UpdateDescriptorsDone(
                    command.status
                )
            )

            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(
                Action.UpdateDescriptorsFailed(
                    command.error,
                    command.message
                )
            )

            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(
                Action.TransactionApproved(
                    command.id,
                    command.payload
                )
            )

            is DatecsDescriptorsFetcherCommands.SetBatch -> action(
                Action.DescriptorFetcherBatch(
                    command.commands
                )
            )

            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(
                Action.SetHasDescriptors(
                    command.descriptors
                )
            )

            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command
                )
            )

            is GratuityManager.Command.SetGratuityValue -> action(
                Action.SetGratuityValue(
                    command.transaction
                )
            )

            is GratuityManager.Command.ShowErrorMessage -> action(
                Action.ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error
                )
            )

            is GratuityManager.Command.CancelGratuity -> action(
                Action.CancelGratuity(
                    command.transactionId,
                    command.reason
                )
            )

            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment -> action(
                Action.WaitForInstallment(
                    command.id,
                    command.options,
                    command.message
                )
            )

            is InstallmentManager.Command.SelectInstallment -> action(
                Action.SelectInstallment(
                    command.id,
                    command.option
                )
            )

            is InstallmentManager.Command.SetFinalAmount -> action(
                Action.SetFinalAmount(
                    command.transaction
                )
            )

            is InstallmentManager.Command.Failed -> action(
                Action.FailInstallment(
                    command.transactionId,
                    command.reason
                )
            )

            is DatecsTransactionsInitializer.Command.RunCommand -> action(
                Action.InitTransaction(
                    command.command,
                    command.context
                )
            )

            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                Action.RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )

            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                Action.RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )

            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> action(
                Action.TransactionAuthorizerFailed(
                    command.id,
                    command.reason,
                    command.sendAbort
                )
            )

            is TransactionAuthorizerReaderCommand.Batch -> action(
                Action.TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.RunCommand -> action(
                Action.TransactionAuthorizerRunCommand(
                    command.id,
                    command.command
                )
            )

            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(
                Action.TransactionAuthorizerFastContactLessRequest(
                    command.id
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                Action.TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id,
                    command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                Action.TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                Action.TransactionAuthorizerFastContactlessAbort(
                    command.id,
                    command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                Action.TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id,
                    command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                Action.TransactionAuthorizerFastContactlessRestart(
                    command.transaction,
                    command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(
                Action.TransactionAuthorizerFastContactlessFailed(
                    command.id,
                    command.reason
                )
            )

            is TransactionValidatorStateReaderCommand.SetValidated -> action(
                Action.SetTransactionValidated(
                    command.id,
                    command.payload
                )
            )

            is TransactionValidatorStateReaderCommand.Failed -> action(
                Action.SetValidationFailed(
                    command.id,
                    command.reason
                )
            )

            is TransactionValidatorStateReaderCommand.Restart -> action(
                Action.TransactionValidationRestart(
                    command.transaction,
                    command.failureReason
                )
            )

            is RemoveCardCommand.GetCardStatus -> action(
                Action.GetCardStatus(
                    command.transactionId
                )
            )

            is RemoveCardCommand.ShowRemoveCardMessage -> action(
                Action.ShowRemoveCardMessage(
                    command
                )
            )

            is RemoveCardCommand.SetCardIsRemoved -> action(
                Action.RemoveCard(command.transactionId)
            )

            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")

            is TransactionReaderCommands.RequireSignature -> action(
                Action.TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload
                )
            )

            is TransactionReaderCommands.SignatureCollected -> action(
                Action.TransactionSignatureCollected(
                    command.id,
                    command.signature
                )
            )

            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                Action.TransactionSignatureFailed(
                    command.transactionId,
                    command.reason
                )
            )

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                Action.ShowApprovedMessage(
                    command.transactionId,
                    command.message
                )
            )

            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                Action.ShowPaymentCanceledMessage(
                    command.transactionId,
                    command.message
                )
            )

            is ThankYouMessageCommand.ShowThankYouMessage -> action(
                Action.ShowThankYouMessage(
                    command.transactionId,
                    command.message
                )
            )

            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                Action.CancelTransaction(
                    command.id,
                    command.reason,
                    command.showFailureMessage
                )
            )

            is ManagerReaderCommand.SetReadyState -> action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message))
            is DatecsSoftwareUpdater.Command.SetFailed -> action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(
                Action.UpdateSetInProgress(
                    command.commands,
                    command.context
                )
            )

            is DatecsSoftwareUpdater.Command.RunCommand -> action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(
                Action.UpdateTransaction(command.transaction)
            )

            else -> !action(Action.Request(command))
        }
    }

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
                if (old !is DatecsReader.State.PinEntranceCanceledByApp && old !is DatecsReader.State.OnlinePinEntranceCanceledByApp)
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
                    // The same code 1027 is sent by the PIN-cancel branch. Here it is sent only on
                    // the first entry into TransactionCanceling.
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


    // Routes each action to the reduce overload for its concrete type.
    internal fun reduce(current: ReaderState, action: Action): ReaderState {

        // The when is an expression over a sealed class, so it must list every case: a new Action
        // subclass will not compile until it gets a branch here. Each branch passes the smart-cast
        // action, so the call binds to the overload for that subtype. A subtype with no overload
        // of its own would bind back to this function and recurse until the stack overflows.
        val next = when (action) {
            is Action.Response -> reduce(current, action)
            is Action.Request -> reduce(current, action)
            is Action.Connect -> reduce(current, action)
            is Action.TransportReady -> reduce(current, action)
            is Action.CommandTimeout -> reduce(current, action)
            is Action.CommandNotSent -> reduce(current, action)
            is Action.TransportDisconnected -> reduce(current, action)
            is Action.InvalidTransport -> reduce(current, action)
            is Action.Disconnect -> reduce(current, action)
            is Action.ConfigurationStart -> reduce(current, action)
            is Action.ConfigurationBatch -> reduce(current, action)
            is Action.ConfigurationBatchResult -> reduce(current, action)
            is Action.FinishConfigurationCommand -> reduce(current, action)
            is Action.ConfigurationFailed -> reduce(current, action)
            is Action.ConfigurationDone -> reduce(current, action)
            is Action.SetNotConfiguredState -> reduce(current, action)
            is Action.UpdateDescriptorsBatch -> reduce(current, action)
            is Action.UpdateDescriptorsDone -> reduce(current, action)
            is Action.UpdateDescriptorsFailed -> reduce(current, action)
            is Action.StartTransaction -> reduce(current, action)
            is Action.TransactionApproved -> reduce(current, action)
            is Action.DescriptorFetcherBatch -> reduce(current, action)
            is Action.DescriptorFetcherFailed -> reduce(current, action)
            is Action.SetHasDescriptors -> reduce(current, action)
            is Action.RequestGratuity -> reduce(current, action)
            is Action.CancelGratuity -> reduce(current, action)
            is Action.FailGratuity -> reduce(current, action)
            is Action.SetGratuityValue -> reduce(current, action)
            is Action.ShowGratuityErrorMessage -> reduce(current, action)

            is Action.FailInstallment -> reduce(current, action)
            is Action.WaitForInstallment -> reduce(current, action)
            is Action.SelectInstallment -> reduce(current, action)

            is Action.SetFinalAmount -> reduce(current, action)

            is Action.InitTransaction -> reduce(current, action)
            is Action.RequestAuth -> reduce(current, action)
            is Action.RequestValidation -> reduce(current, action)
            is Action.InitTransactionFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
            is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFailed -> reduce(current, action)
            is Action.TransactionAuthorizerBatch -> reduce(current, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
            is Action.GetCardStatus -> reduce(current, action)
            is Action.ShowRemoveCardMessage -> reduce(current, action)
            is Action.SetTransactionValidated -> reduce(current, action)
            is Action.TransactionValidationRestart -> reduce(current, action)
            is Action.SetValidationFailed -> reduce(current, action)

            is Action.TransactionRequireSignature -> reduce(current, action)
            is Action.TransactionSignatureCollected -> reduce(current, action)
            is Action.TransactionSignatureFailed -> reduce(current, action)

            is Action.RemoveCard -> reduce(current, action)

            is Action.ShowApprovedMessage -> reduce(current, action)
            is Action.SetApprovedMessageShown -> reduce(current, action)
            is Action.ShowPaymentCanceledMessage -> reduce(current, action)
            is Action.ShowThankYouMessage -> reduce(current, action)

            is Action.CompleteTransaction -> reduce(current, action)
            is Action.CancelTransaction -> reduce(current, action)
            is Action.SetReady -> reduce(current, action)
            is Action.SetWaitingForAmount -> reduce(current, action)
            is Action.StopTransaction -> reduce(current, action)

            is Action.SetUpdating -> reduce(current, action)
            is Action.UpdateSetInProgress -> reduce(current, action)
            is Action.UpdateRunCommand -> reduce(current, action)
            is Action.UpdateSetFailed -> reduce(current, action)
            is Action.UpdateSetBatch -> reduce(current, action)
            is Action.UpdateSetRebooting -> reduce(current, action)
            is Action.UpdateRestart -> reduce(current, action)
            is Action.UpdateReconnect -> reduce(current, action)
            is Action.UpdateRebootTimeout -> reduce(current, action)
            is Action.UpdateTransaction -> reduce(current, action)
        }

        return next
    }

    /**
     * Input events for the reducer. Every subclass overrides toString, so printing an action gives
     * a fixed label instead of the default class-and-hash text or a dump of its fields.
     */
    internal sealed class Action {

        /**
         * Actions that carry no data are objects, so one shared instance serves every dispatch.
         */
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        /**
         * Carries the command that was sent together with the reply it produced. Neither command
         * appears in the printed text.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString(): String = "Response"
        }

        /**
         * The wrapped command is left out of the printed text.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }


        object CommandTimeout : Action() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString(): String = "CommandNotSent"
        }


        object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        // Reconfigure
        class ConfigurationStart(val message: String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            /**
             * Neither the message nor the configuration context appears in the printed text.
             */
            override fun toString(): String = "ConfigurationStart"
        }

        /**
         * Only the label is printed. The command list and the context string are left out.
         */
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        /**
         * The result byte arrays and the context are kept out of the printed text.
         */
        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        /**
         * All three configuration parts travel in one action, so the reducer receives them
         * together.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            /**
             * Only the label is printed. The error and the message are left out, unlike
             * UpdateDescriptorsFailed.
             */
            override fun toString(): String = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            /**
             * The error is included in the printed text, but the message is not.
             */
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        /**
         * The message is carried for the reducer but is not printed.
         */
        class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            /**
             * Only the transaction id is printed, not the rest of the TransactionInfo.
             */
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            /**
             * Prints the id. The approved payload is left out of the text.
             */
            override fun toString(): String = "TransactionApproved[$id]"
        }

    // Sealed hierarchy of actions, each carrying the data it needs.
        /**
         * All actions below are plain classes, not data classes, so equals and hashCode go by
         * identity. Two actions built from the same values never compare equal, and none gets copy
         * or destructuring.
         */
        class DescriptorFetcherBatch(
            val commands: List<ParametrisedCommand>,
        ) : Action() {
            /**
             * Every toString here returns only the action name plus, where the action has one, the
             * transaction id. Byte arrays, payloads, messages, options and signatures never
             * appear, so a logged action shows only the step and the transaction it belongs to.
             */
            override fun toString() = "DescriptorFetcherBatch"
        }

        /**
         * The string shows neither the descriptors nor their count, so an empty list logs the same
         * as a full one.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /**
         * maxPercentage and allowCents are stored exactly as passed, with no range check when the
         * action is built.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[$id]"
        }

        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[$id]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[$id]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
        ) : Action() {
            override fun toString() = "WaitForInstallment[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[$id]"
        }

        /**
         * context is kept on the action but left out of its string.
         */
        class InitTransaction(
            val command: ParametrisedCommand.Builder,
            val context: String,
        ) : Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        /**
         * response is a list of ByteArray, which compares by reference, so two responses with
         * equal bytes are still unequal under list equality.
         */
        class RequestAuth(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString() = "RequestAuth[$id]"
        }

        class RequestValidation(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            /**
             * Unlike the other actions that hold a TransactionInfo, this string leaves out the
             * transaction id, so its log line cannot be matched to a transaction by text alone.
             */
            override fun toString() = "UpdateTransaction"
        }

        /**
         * Both payloads default to null, so a batch may carry an approved payload, a declined one,
         * or neither. Readers of these fields must handle every combination, including both being
         * null.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$id]"
        }

        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$id]"
        }

        /**
         * sendAbort is false unless the creator passes true, so a failure built with two arguments
         * never requests an abort.
         */
        class TransactionAuthorizerFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
            val sendAbort: Boolean = false,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[$id]"
        }

        class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactLessRequest[$id]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            val id: UUID,
            val declinedPayload: TransactionDeclinedPayload,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
        }

        /**
         * Restart actions carry the whole TransactionInfo rather than just an id, plus the reason
         * the previous attempt ended.
         */
        class TransactionAuthorizerFastContactlessRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val id: UUID,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString() =
                "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString() = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString() = "SetValidationFailed[$id]"
        }

        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString() = "TransactionRequireSignature[$id]"
        }

        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString() = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) :
            Action() {
            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        /**
         * This field is named transactionId rather than id, but the string has the same Name[uuid]
         * shape as the others.
         */
        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString() = "GetCardStatus[$transactionId]"
        }

    /*
     * Actions the reader state machine can receive.
     */

        class ShowRemoveCardMessage(
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : Action() {
            /**
             * Renders the name only; the wrapped command is left out.
             */
            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(val transactionId: UUID) : Action() {
            /**
             * Only the transaction id is rendered; message text, failure reasons and update
             * commands never appear in these strings.
             */
            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        /**
         * showFailureMessage defaults to true, so a cancel that omits it still shows the failure
         * message.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * Actions without a payload are singletons, so one instance is shared and equality is
         * identity.
         */
        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }

        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext,
        ) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString(): String = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
    }
}
