package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

// Private handlers here turn a reader response into the next reader state, for display text,
// descriptors, bonding, gratuity, transactions, authorization, PIN entry and brightness.
class DatecsReaderV3(
    private val sequence: SequenceNumberImpl
) : MultiTransportReader, DatecsReader {

    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> when {
            // A display text failure leads to Resetting only while configuration is starting and
            // the flag is enabled. Every other failure disconnects.
            current is DatecsReader.State.ConfigurationStarting && isResettingAfterDisplayTextFailureEnabled() ->
                DatecsReader.State.Resetting(command.status)
            else -> DatecsReader.State.Disconnecting
        }
        else -> when (current) {
            is DatecsReader.State.ShowingGratuityErrorMessage -> when (val failure = current.failure) {
                // If no failure is recorded, the error message counts as shown. If one is
                // recorded, the transaction is declined with that failure.
                null -> with(current) {
                    DatecsReader.State.GratuityErrorMessageShown(info, stats, configuration, transaction, requestType, error)
                }
                else -> with(current) {
                    DatecsReader.State.TransactionDeclined(info, stats, configuration, transaction, null, failure)
                }
            }
            else -> current
        }
    }

    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // A response is applied only if its sequence matches the pending command. If there is no
        // pending command, null never equals the sequence, so the state stays unchanged.
        command?.sequence != response.sequence -> current
        else -> when (current) {
            is DatecsReader.State.FetchDescriptorsBatch -> with(current) {
                // Raw responses are appended in arrival order, and the command list is carried
                // over unchanged.
                DatecsReader.State.FetchDescriptorsBatch(info, stats, configuration, transaction,
                    current.commands, current.results + response.rawData())
            }
            is DatecsReader.State.FetchDescriptorsCanceled -> with(current) {
                // A canceled fetch only becomes a decline once a matching response arrives.
                DatecsReader.State.TransactionDeclined(info, stats, configuration, transaction, null, current.reason)
            }
            else -> current
        }
    }

    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // Without a pending command there is nothing to match, so the response is ignored.
        command == null -> current
        command.sequence != response.sequence -> current
        else -> current.run { DatecsReader.State.FetchUpdateDescriptorsBatch(info, configuration, commands, results + response.rawData(), context) }
    }

    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        // A finalize response is ignored unless the check value has been confirmed.
        !is DatecsReader.State.CheckValueConfirmed -> current
        else -> when {
            command.status != 0 -> DatecsReader.State.PairingFailed
            else -> DatecsReader.State.PairingFinished
        }
    }

    private fun onInitGratuity(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.WaitingForGratuity -> when {
                // A failed gratuity init still yields GratuityProvided, with amount 0 and
                // GeneralError, so the flow can move on. On success the state stays waiting.
                response.status != 0 -> with(current) {
                    DatecsReader.State.GratuityProvided(info, stats, configuration, transaction, requestType,
                    maxPercentage, allowCents, 0L, GratuityManager.GratuityStatus.GeneralError)
                }
                else -> current
            }
            else -> current
        }

    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        return when (current) {
            // This response is valid only while initializing, and any other state throws.
            !is DatecsReader.State.TransactionInitializing -> throw UnexpectedResponseForState(current, command)
            else -> when {
                command.status != 0 -> {
                    current.run { DatecsReader.State.TransactionInitializationFailed(info, stats, configuration, transaction) }
                }
                else -> current.run {
                    when {
                        // A failure scheduled during initialization wins over a successful reply,
                        // so the transaction is canceled instead of marked initialized.
                        scheduledFailure != null -> {
                            DatecsReader.State.TransactionCanceling(info, stats, configuration, transaction, scheduledFailure, false, null)
                        }
                        else -> {
                            DatecsReader.State.TransactionInitialized(info, stats, configuration, transaction, descriptors, context)
                        }
                    }
                }
            }
        }
    }

    private fun onNonceShared(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        !is DatecsReader.State.ConfirmShared -> current
        else -> when {
            command.status != 0 -> DatecsReader.State.PairingFailed
            else -> {
                // The nonce is the whole payload, copied byte for byte.
                val nonce = ByteArray(command.size)
                command.asSequence().forEachIndexed { index, byte -> nonce[index] = byte }
                DatecsReader.State.NonceShared(nonce).let {
                    // Brightness is switched to 100 before NonceShared is reached.
                    createSwitchingBrightnessOrNext(100, it)
                }
            }
        }
    }

    private fun onOfflineAuthFinished(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.TransactionAuthOfflineAuthFinishing -> with(current) {
            DatecsReader.State.TransactionAuthOfflineAuthFinished(info, stats, configuration, transaction, transactionConfig, onlineAuthEvent)
        }
        else -> current
    }

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState = when {
        // A non-zero status disconnects whatever the current state is.
        response.status != 0 -> DatecsReader.State.Disconnecting
        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> with(current) {
                // All four pre-confirmation states map the same way. CVM and payment method both
                // come from this response, and its raw data becomes a one-element list.
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(toCvm(response)), descriptors, toPaymentMethod(response),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.TransactionMessageFromReader -> with(current) {
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(toCvm(response)), descriptors, toPaymentMethod(response),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.PinEntrance -> with(current) {
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(toCvm(response)), descriptors, toPaymentMethod(response),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.PinEntranceCanceledByReader -> with(current) {
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(toCvm(response)), descriptors, toPaymentMethod(response),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.TransactionCanceling -> current.apply { transaction.mutate(toCvm(response)) }

            is DatecsReader.State.TransactionCanceled -> current

            is DatecsReader.State.TransactionAuthOfflineAuthFinished -> with(current) {
                // An online auth request after offline auth has finished marks the completion as
                // failed.
                DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                    info, stats, configuration, transaction, transactionConfig, onlineAuthEvent)
            }

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.OnlinePinEntrance -> with(current) {
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration,
                transaction, transactionConfig, listOf(response.rawData()))
        }
        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> with(current) {
            // This matches the branch above, except for the trailing true flag, which marks entry
            // canceled by the reader.
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration, transaction, transactionConfig,
                listOf(response.rawData()), true)
        }
        is DatecsReader.State.TransactionValidating,
        is DatecsReader.State.TransactionValidated -> current

        else -> throw UnexpectedResponseForState(current, response)
    }

    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        return when {
            // A PIN digit response must be successful and exactly one byte long. Anything else
            // disconnects.
            command.status != 0 || command.size != 1 -> DatecsReader.State.Disconnecting
            else -> {
                // This single byte replaces the pin value held by the state. Every other field is
                // copied over.
                val pin = command.get(0)
                when (current) {
                    is DatecsReader.State.PinEntrance -> {
                        current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, pin, descriptors, context) }
                    }
                    is DatecsReader.State.PinEntranceCanceledByApp -> current.run { DatecsReader.State.PinEntranceCanceledByApp(info, stats, configuration, transaction, pin, descriptors, context) }
                    is DatecsReader.State.OnlinePinEntrance -> current.run { DatecsReader.State.OnlinePinEntrance(info, stats, configuration, transaction, pin, transactionConfig) }
                    is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current.run { DatecsReader.State.OnlinePinEntranceCanceledByApp(info, stats, configuration, transaction, pin, transactionConfig) }
                    is DatecsReader.State.TransactionAuthOfflineAuthFinished -> with(current) {
                        // Once offline auth has finished, a PIN event is treated as a failed
                        // transaction completion rather than as PIN input.
                        DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                            info, stats, configuration, transaction, transactionConfig, current.onlineAuthEvent)
                    }
                    else -> throw UnexpectedResponseForState(current, command)
                }
            }
        }
    }

    /**
     * States that are already canceled by the app stay unchanged.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> DatecsReader.State.Disconnecting
        else -> when (current) {
            is DatecsReader.State.PinEntrance -> current.run { DatecsReader.State.PinEntranceCanceledByReader(info, stats, configuration, transaction, digits, descriptors, context) }
            is DatecsReader.State.OnlinePinEntrance -> current.run { DatecsReader.State.OnlinePinEntranceCanceledByReader(info, stats, configuration, transaction, digits, transactionConfig) }
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current
            is DatecsReader.State.PinEntranceCanceledByApp -> current
            else -> current
        }
    }

    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState {
        return when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (current) {
                is DatecsReader.State.TransactionInitialized -> current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, 0, descriptors, context) }
                is DatecsReader.State.TransactionMessageFromReader -> current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, 0, descriptors, context) }
                is DatecsReader.State.TransactionAuthBatchDone -> with(current) { DatecsReader.State.OnlinePinEntrance(info, stats, configuration, transaction, 0, transactionConfig) }
                is DatecsReader.State.PinEntrance -> current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, 0, descriptors, context) }
                is DatecsReader.State.TransactionAuthOfflineAuthFinished -> with(current) {
                    DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                        info, stats, configuration, transaction, transactionConfig, current.onlineAuthEvent)
                }
                // PIN entry cannot start from these states, so the reader is disconnected instead
                // of throwing.
                DatecsReader.State.Unknown,
                is DatecsReader.State.TransactionCanceled,
                is DatecsReader.State.TransactionCanceling,
                is DatecsReader.State.PinEntranceCanceledByApp,
                is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Disconnecting

                else -> throw UnexpectedResponseForState(current, command)
            }
        }
    }

    /**
     * The brightness acknowledgement only advances to the state stored in SwitchingBrightness.
     */
    private fun onSetBrightness(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.SwitchingBrightness -> current.nextState
            else -> current
        }

    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.Unauthorized -> when {
                command.status != 0 -> DatecsReader.State.PairingFailed
                else -> {
                    // Byte 1 holds the length of the data that follows from byte 2
                    val length = command.get(1)
                    val bytes = command
                        .asSequence()
                        .drop(2)
                        .take(length.toInt())
                    // The array is sized from the length byte, not from the bytes actually read.
                    // If the payload is shorter than 2 + length, the remaining PIN bytes stay
                    // zero.
                    val pin = ByteArray(length.toInt())
                    bytes.forEachIndexed { index, byte -> pin[index] = byte }

                    DatecsReader.State.PairingStarted(command.get(0), pin)
                }
            }

            is DatecsReader.State.VerifyKey -> when {
                // When verifying a key, failure means InvalidKey and success returns to Unknown.
                command.status != 0 -> DatecsReader.State.InvalidKey
                else -> DatecsReader.State.Unknown
            }

            else -> current
        }

    private fun onTippingCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.WaitingForGratuity -> with(current) {
                // The tip amount is parsed from the response both on first entry and after an
                // amount error.
                response.parseToGratuityProvided(info, stats, configuration, transaction, requestType, maxPercentage, allowCents)
            }
            is DatecsReader.State.ShowingTippingAmountError -> with(current) {
                response.parseToGratuityProvided(info, stats, configuration, transaction, requestType, maxPercentage, allowCents)
            }
            is DatecsReader.State.CancelingGratuity -> with(current) {
                // A completion that arrives during gratuity cancel declines the transaction with
                // the cancel reason.
                DatecsReader.State.TransactionDeclined(info, stats, configuration, transaction, null, reason)
            }
            else -> current
        }

    /**
     * This extends AssertionError, which is an Error and not an Exception, so catch (e: Exception)
     * blocks do not intercept it.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")
}
