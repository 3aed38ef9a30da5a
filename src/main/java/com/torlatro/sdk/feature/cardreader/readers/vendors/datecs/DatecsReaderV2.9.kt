package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

internal class DatecsReaderV2(
    type: ReaderInfo.Type,
    private val aid: Aid,
    private val bleTransport: BleTransport?,
    private val usbTransport: Transport?,
    private val unknownTransports: List<Transport>,
    private val sequence: SequenceNumberImpl = SequenceNumberImpl(0u, 255u)
) : DatecsReader, MultiTransportReader {

    /**
     * A zero status starts PIN entry and resets the digit count to 0, even when PIN entry is
     * already running. Any other status disconnects. Only TransactionAuthBatchDone leads to
     * OnlinePinEntrance, which carries transactionConfig instead of descriptors and context.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00.toByte()) {
            // States with no PIN entry to start (canceled, canceling, attached, initializing,
            // unknown) disconnect even on a zero status. Any state not listed throws.
            when (current) {
                is State.TransactionInitialized -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.TransactionMessageFromReader -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    transactionConfig = current.transactionConfig
                )
                is State.PinEntrance -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.Unknown,
                is State.TransactionCanceled,
                is State.TransactionCanceling,
                is State.PinEntranceCanceledByApp,
                is State.AttachedToTransport,
                is State.TransactionInitializing -> State.Disconnecting
                else -> throw UnexpectedResponseForState(current, command)
            }
        } else {
            // A non-zero status is never retried here; the reader is disconnected.
            State.Disconnecting
        }

    /**
     * Only the two active PIN states change, to their canceled-by-reader variants, keeping the
     * digits typed so far. Every other state, including one already canceled by the app, is
     * returned unchanged.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00.toByte()) {
            when (current) {
                is State.PinEntrance -> State.PinEntranceCanceledByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    transactionConfig = current.transactionConfig
                )
                is State.OnlinePinEntranceCanceledByApp -> current
                is State.PinEntranceCanceledByApp -> current
                else -> current
            }
        } else {
            // As in the other handlers, a non-zero status disconnects.
            State.Disconnecting
        }

    /**
     * The command must have a zero status and exactly one payload byte; anything else disconnects.
     * The count is also updated in the app-canceled states, so a later return to PIN entry shows
     * the current count.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00.toByte() && command.size == 1) {
            // This byte becomes the digits value of the next state.
            val psbDigits = command[0]
            when (current) {
                is State.PinEntrance -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    descriptors = current.descriptors,
                    context = current.context
                )

                is State.PinEntranceCanceledByApp -> State.PinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.OnlinePinEntrance -> State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    transactionConfig = current.transactionConfig
                )
                is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    transactionConfig = current.transactionConfig
                )
                else -> throw UnexpectedResponseForState(current, command)
            }
        } else {
            State.Disconnecting
        }

    /**
     * Status is checked only for TransactionAuthRequired; every other branch acts on any status.
     * Offline PIN and pre-PIN states end as TransactionCanceledByReader with the raw response as
     * the reason. Online PIN states move on to TransactionValidating.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is State.TransactionInitialized -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(PaymentMethod.Chip),
                reason = listOf(response.rawData()),
                context = current.context
            )

            is State.TransactionMessageFromReader -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(PaymentMethod.Chip),
                reason = listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntrance -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                reason = listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByReader -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                reason = listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByApp -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                reason = listOf(response.rawData()),
                context = current.context
            )

            is State.Disconnecting -> current

            is State.TransactionConfirmedByReader,
            -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                reason = listOf(response.rawData()),
                context = current.context
            )

            is State.ConfigurationStarting,
            is State.Unknown
            -> State.Disconnecting

            is State.TransactionInitializing -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                reason = listOf(response.rawData()),
                context = current.context
            )

            is State.OnlinePinEntrance -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                authData = listOf(response.rawData()),
                digitsReceived = false,
            )

            is State.OnlinePinEntranceCanceledByReader -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                transactionConfig = current.transactionConfig,
                authData = listOf(response.rawData()),
                digitsReceived = false,
            )

            is State.TransactionAuthBatchDone -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                authData = listOf(response.rawData()),
                digitsReceived = false,
            )

            is State.TransactionCanceling -> State.TransactionCanceling(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                reason = current.reason,
                showFailureMessage = current.showFailureMessage,
                canceledCommand = response,
                transactionConfig = current.transactionConfig,
            )

            is State.TransactionCanceled -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                reason = current.reason,
                showFailureMessage = current.showFailureMessage,
                transactionConfig = current.transactionConfig
            )

            is State.TransactionValidating,
            is State.TransactionValidated,
            is State.TransactionAuthFastContactlessRequestSent,
            is State.TransactionAuthFastContactlessApproved,
            is State.TransactionApproved,
            is State.DisplayApprovedMessage,
            is State.SignatureCollecting,
            is State.SignatureCollected
            -> current

            is State.TransactionAuthFastContactlessApproveOnHold ->
                State.TransactionAuthFastContactlessApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    approvedPayload = current.approvedPayload,
                    isDetachedFromReader = current.isDetachedFromReader
                )

            is State.TransactionAuthFastContactlessDeclinedOnHold ->
                State.TransactionAuthFastContactlessDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    declinedPayload = current.declinedPayload,
                    isDetachedFromReader = current.isDetachedFromReader
                )

            is State.TransactionAuthRequired -> {
                // Here a non-zero status is how the reader ends a transaction that was waiting for
                // authorization.
                if (response.status != 0x00.toByte()) {
                    State.TransactionAuthCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction.markCanceled(),
                        transactionConfig = current.transactionConfig,
                        responses = response,
                    )
                } else {
                    // A completion with a zero status is treated as a protocol error in this
                    // state.
                    throw UnexpectedResponseForState(current, response)
                }
            }

            is State.AttachedToTransport -> current

            else -> throw UnexpectedResponseForState(current, response)
        }

    /**
     * Online PIN completion turns the raw response into the authorization request. After a
     * reader-side cancel the request is still built, but it is flagged to force a transport
     * search.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is State.OnlinePinEntrance -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                authRequest = listOf(response.rawData()),
            )
            is State.OnlinePinEntranceCanceledByReader -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                authRequest = listOf(response.rawData()),
                authRequestForceSearchTransport = true,
            )
            // possible case: after TransactionValidating we received OnlinePinCompleted command.
            is State.TransactionValidating,
            is State.TransactionValidated -> current
            else -> throw UnexpectedResponseForState(current, response)
        }

    /**
     * Only Unauthorized and VerifyKey react; every other state ignores the command.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is State.Unauthorized ->
                if (command.status == 0x00.toByte()) {
                    // Payload layout: byte 0 is the token, byte 1 the key length, and the key
                    // follows from index 2. For example, [t, 3, a, b, c] gives token t and key [a,
                    // b, c].
                    val version = command.get(1)
                    val keyBytes = command
                        .asSequence()
                        .drop(2)
                        .take(n = version.toInt())
                    // The array has the declared length. If the payload is shorter than declared,
                    // take() stops early and the trailing key bytes stay 0.
                    val key = ByteArray(version.toInt())
                    keyBytes.forEachIndexed { index, byte -> key[index] = byte }
                    State.PairingStarted(
                        token = command.get(0),
                        key = key
                    )
                } else {
                    State.PairingFailed
                }
            is State.VerifyKey ->
                if (command.status == 0x00.toByte()) {
                    // An accepted key leaves the reader in Unknown, not in a ready state.
                    State.Unknown
                } else {
                    State.InvalidKey
                }
            else -> current
        }

    /**
     * When the app canceled PIN entry, this reply puts the reader back into the matching PIN entry
     * state with its digit count.
     */
    private fun onTransactionCanceled(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is State.PinEntranceCanceledByApp -> {
                State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    descriptors = current.descriptors,
                    context = current.context
                )
            }

            is State.OnlinePinEntranceCanceledByApp -> {
                State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    transactionConfig = current.transactionConfig
                )
            }

            is State.TransactionCanceledByReader -> {
                // A cancel that arrives after the reader has already canceled changes nothing.
                current
            }

            is State.TransactionCanceling -> {
                // Only status 30 ends as declined. Any other status, including 0, ends as
                // canceled. Reason, failure flag and config are carried over in both cases.
                if (response.status == 30.toByte()) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = current.reason,
                        showFailureMessage = current.showFailureMessage,
                    )
                } else {
                    State.TransactionCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = current.reason,
                        showFailureMessage = current.showFailureMessage,
                        transactionConfig = current.transactionConfig
                    )
                }
            }

            else -> throw UnexpectedResponseForState(current, response)
        }

    /**
     * A non-zero status is ignored here rather than disconnecting. The message is shown only from
     * TransactionInitialized, so it never replaces a message already on screen.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00.toByte()) {
            when (current) {
                is State.TransactionInitialized -> State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                    descriptors = current.descriptors,
                    context = current.context
                )

                else -> current
            }
        } else {
            current
        }

    /**
     * Unlike onTryOtherCard, this also replaces a message already being shown. A non-zero status
     * is ignored.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00.toByte()) {
            when (current) {
                is State.TransactionInitialized -> State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = TransactionPaymentMessagesManager.MessageType.InsertCard,
                    descriptors = current.descriptors,
                    context = current.context
                )

                is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = TransactionPaymentMessagesManager.MessageType.InsertCard,
                    descriptors = current.descriptors,
                    context = current.context
                )

                else -> current
            }
        } else {
            current
        }

    /**
     * This extends AssertionError, an Error, so a catch of Exception will not stop it.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")
}
