package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

internal class DatecsReaderV2(
    private val bluetoothAddress: String,
) : DatecsReader, MultiTransportReader {

    /**
     * A new reader starts as Disconnecting until a transport connects it.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(DatecsReader.State.Disconnecting)
    val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * Thrown by the reducers for transitions that must never happen, such as completing an
     * approved transaction that is still attached to the reader.
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    /**
     * Cancelling only touches transaction states whose transaction id matches the action. Any
     * other state, or a cancel for another transaction, returns the current state unchanged, so a
     * late cancel for a finished payment is ignored.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState =
        if (current !is TransactionReaderStates) current
        else when {
            current.transaction.id != transaction.transactionId -> current
            // Only this branch passes the action's showFailureMessage through. The other declines
            // either force true or leave the default.
            current is DatecsReader.State.TransactionStarted -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = transaction.showFailureMessage,
            )
            // This state is rebuilt with the same type, only recording the cancel reason. The
            // decline follows later from the state that comes after it.
            current is DatecsReader.State.ShowingWaitingForInstallmentMessage -> DatecsReader.State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.options,
                current.message,
                transaction.reason,
            )
            current is DatecsReader.State.WaitingForInstallment -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason
            )
            current is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                transaction.reason
            )
            current is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = true
            )
            //gratuity cancellation
            current is DatecsReader.State.WaitingForGratuity -> DatecsReader.State.CancelGratuityRequested(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                reason = transaction.reason
            )
            // As with the installment message, the error message stays on screen and only the
            // cancel reason is recorded.
            current is DatecsReader.State.ShowingGratuityErrorMessage -> DatecsReader.State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                current.error,
                current.message,
                transaction.reason,
            )
            current is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = true,
            )

            // Fetching the card state and initializing also keep their state type and just carry
            // the reason, so the running command is allowed to finish.
            current is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionFetchingCardState(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors, current.context, current.command,
                transaction.reason,
            )
            current is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors, current.context, current.command,
                transaction.reason,
            )
            // From an initialized transaction, or while a reader message is shown, the reader
            // itself has to cancel. The last argument starts as false.
            current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                transaction.reason,
                false,
            )
            current is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                transaction.reason,
                false,
            )

            // App-side PIN cancellation keeps the digits, descriptors and context, but the cancel
            // reason is not passed into the new state.
            current is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context,
            )
            current is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig,
            )
            current is DatecsReader.State.SignatureCollecting -> DatecsReader.State.SignatureCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
            )
            current is DatecsReader.State.GratuityTypeNotSupported -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = true,
            )

            else -> current
        }

    /**
     * Only the Configured path reports the reader as ready to DatecsV2CrashHub. Coming back from
     * WaitingForAmount does not report it again.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady) =
        when {
            current is DatecsReader.State.Configured -> {
                DatecsV2CrashHub.onReaderReady(bluetoothAddress)
                DatecsReader.State.SwitchingToReady(
                    current.info,
                    current.stats,
                    current.configuration,
                    ready.message
                )
            }
            current is DatecsReader.State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(
                current.info,
                current.stats,
                current.configuration,
                ready.message
            )
            // A second request while a switch is already underway keeps the pending switch instead
            // of going to throwIfConnected.
            current is DatecsReader.State.SwitchingToReady || current is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> current.throwIfConnected(ready)
        }

    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount) =
        when {
            current is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.message
            )
            current is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.message
            )
            current is DatecsReader.State.SwitchingToReady || current is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> current.throwIfConnected(amount)
        }

    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionCompleted -> DatecsReader.State.FetchingBatteryStats(
                current.info,
                current.configuration,
                current.stats,
            )
            else -> current.throwIfConnected(transaction)
        }

    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState =
        when {
            // Each branch needs a matching transaction id. Without one, the state is returned
            // unchanged rather than rejected.
            current is DatecsReader.State.ThankYouMessageShown && current.transaction.id == transaction.transactionId -> DatecsReader.State.TransactionCompleted(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
            )
            current is DatecsReader.State.PaymentCanceledMessageShown && current.transaction.id == transaction.transactionId -> DatecsReader.State.TransactionCompleted(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
            )
            // An approved transaction can only be completed here when it is detached from the
            // reader. Otherwise this action is an error and UnexpectedActionForState is thrown.
            current is DatecsReader.State.TransactionApproved && current.transaction.id == transaction.transactionId -> {
                if (current.isDetachedFromReader) DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                ) else throw UnexpectedActionForState(current, transaction)
            }
            else -> current
        }

    private fun reduce(current: ReaderState, updating: Action.SetUpdating) =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToUpdating(
                current.info,
                current.stats,
                current.configuration,
                updating.message
            )
            else -> current.throwIfConnected(updating)
        }

    /**
     * Progress is applied only while the update status is still Preparing. It then becomes
     * InProgress with an empty list plus the action's commands and context, so a repeated action
     * cannot reset a running update.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress) =
        when (current) {
            // Progress arriving when no update is running is ignored.
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateStarted ->
                if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                    current.stats.copy(updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                        emptyList(),
                        progress.commands,
                        progress.context))
                        .let { DatecsReader.State.UpdateStarted(current.info, it, current.configuration) }
                } else current
            else -> current.throwIfConnected(progress)
        }

    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed) =
        when (current) {
            // Update actions received outside the updating family of states are ignored instead of
            // thrown.
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateFailed(
                current.info,
                current.stats,
                current.configuration,
                failed.error
            )
            is UpdateReaderStates -> current
            else -> current.throwIfConnected(failed)
        }

    private fun reduce(current: ReaderState, restart: Action.UpdateRestart) =
        when {
            // While Preparing, restart rebuilds UpdateStarted from the same values. In any other
            // status, the started update is left as it is.
            current is DatecsReader.State.UpdateStarted -> if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) DatecsReader.State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration
            ) else current
            // Retrying after a failure starts again from UpdateStarted and keeps the stats and
            // configuration the failed state held.
            current is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration
            )
            else -> current
        }

    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch) =
        when {
            current !is ReaderState.Updating -> current
            current is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateBatch(
                current.info,
                current.stats,
                current.configuration
            )
            else -> current.throwIfConnected(batch)
        }

    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand) =
        when {
            current !is ReaderState.Updating -> current
            // Commands run only from UpdateBatch. The same state also accepts UpdateSetRebooting,
            // so each batch either runs a command or reboots.
            current is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                command.command
            )
            else -> current.throwIfConnected(command)
        }

    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting) =
        when {
            current !is ReaderState.Updating -> current
            current is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateRebooting(
                current.info,
                current.stats,
                current.configuration,
                rebooting.command
            )
            else -> current.throwIfConnected(rebooting)
        }

    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect) =
        when {
            current !is ReaderState.Updating -> current
            // Reconnecting is only valid once the update is being applied.
            current is DatecsReader.State.UpdateApplying -> DatecsReader.State.UpdateReconnecting(
                current.info,
                current.stats,
                current.configuration
            )
            else -> current.throwIfConnected(reconnect)
        }

    /**
     * If the reboot wait times out, any rebooting state drops to Disconnecting. The reader must
     * then connect again from scratch.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout) =
        when (current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.Disconnecting
            else -> current
        }

    /**
     * The transaction is replaced by the one in the action, and the descriptors and context of the
     * reader message are kept.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction) =
        when (current) {
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionInitialized(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction,
                current.descriptors, current.context)
            else -> current
        }

    /**
     * Every action passes through one reduce inside _state.update, and each step is logged with
     * its old state, new state and action.
     */
    private fun action(action: Action): Boolean =
        _state.update {
            reduce(it, action).also { state -> logger.d("State: $it -> $state Action: $action") }
        }

    private val logger: Log = Log.tag("DatecsReaderV2")

    private fun addTransportObserver() = post(Action.DisconnectTransport)
}
