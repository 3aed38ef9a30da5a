package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * This is a Datecs reader that takes commands from the configurator, the software updater, the
 * descriptor fetchers, the payment managers and the transaction flow, and turns each into an
 * Action. It implements both DatecsReader and MultiTransportReader, so it must satisfy both
 * contracts through the same command entry point.
 */
class DatecsReaderV2(
    private val logger: Log,
) : DatecsReader, MultiTransportReader {
    /**
     * Turns each incoming reader command into the matching action and schedules it.
     * Commands without a dedicated action are wrapped in a generic request.
     */
    override fun command(command: ReaderCommand): Boolean {
        // This is logged before dispatch, so the command name is recorded even when its branch
        // throws. Only the simple class name is written, not the fields carried by the command.
        logger.d("Scheduling command ${command.javaClass.simpleName}")
        // Branches are tested from top to bottom and only the first matching type runs. If one
        // command class extends another, the earlier branch wins, so a more specific type must sit
        // above its parent. Every branch returns or throws, so nothing runs after the when. The
        // three accessibility-mode commands throw AssertionError instead of returning, so a caller
        // that sends one gets an exception rather than false. Any command type not listed falls
        // through to the generic Request wrapper, which means a new command type added elsewhere
        // is not rejected here. It is silently sent as a Request unless a branch is added for it.
        when (command) {
            is DatecsReaderCommand.CheckSleep -> return action(Action.CheckSleep)
            is ManagerReaderCommand.Connect -> return action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> return action(Action.Disconnect)
            is ReaderCommand.WakeUp -> return action(Action.WakeUp)
            is DatecsReaderCommand.SendWakeupChain -> return action(Action.SendWakeupChain(command.data))
            is DatecsReaderCommand.SetupEncryption -> return action(Action.SetEncryption(command.encryption))
            is DatecsReaderCommand.SetKeyIsNotValid -> return action(Action.SetKeyIsInvalid)
            is ReaderConfigurator.Command.Start -> return action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> return action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> return action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> return action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))
            is ReaderConfigurator.Command.SetDone -> return action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> return action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> return action(Action.SetNotConfiguredState)
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> return action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> return action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> return action(Action.UpdateDescriptorsFailed(command.error, command.message))
            is TransactionReaderCommands.Start -> return action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> return action(Action.TransactionApproved(command.id, command.payload))
            is DatecsDescriptorsFetcherCommands.SetBatch -> return action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> return action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> return action(Action.DescriptorFetcherFailed(command.reason))
            is GratuityManager.Command.RequestGratuity -> return action(Action.RequestGratuity(command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command))
            is GratuityManager.Command.SetGratuityValue -> return action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> return action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error))
            is GratuityManager.Command.CancelGratuity -> return action(Action.CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> return action(Action.FailGratuity(command.transactionId, command.reason))
            is InstallmentManager.Command.WaitForInstallment -> return action(Action.WaitForInstallment(command.id, command.options, command.message))
            is InstallmentManager.Command.SelectInstallment -> return action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> return action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> return action(Action.FailInstallment(command.transactionId, command.reason))
            is DatecsTransactionsInitializer.Command.RunCommand -> return action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> return action(Action.RequestAuth(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.RequestValidation -> return action(Action.RequestValidation(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.Failed -> return action(Action.InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> return action(Action.TransactionAuthorizerFailed(command.id, command.reason, command.sendAbort))
            is TransactionAuthorizerReaderCommand.Batch -> return action(Action.TransactionAuthorizerBatch(command.id, command.commands, command.transactionConfig, command.approvedPayload, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.RunCommand -> return action(Action.TransactionAuthorizerRunCommand(command.id, command.command))
            is TransactionAuthorizerReaderCommand.BatchDone -> return action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> return action(Action.TransactionAuthorizerFastContactLessRequest(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> return action(Action.TransactionAuthorizerFastContactlessApproveOnHold(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> return action(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(command.transaction.id, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> return action(Action.TransactionAuthorizerFastContactlessAbort(command.id, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> return action(Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> return action(Action.TransactionAuthorizerFastContactlessRestart(command.transaction, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> return action(Action.TransactionAuthorizerFastContactlessFailed(command.id, command.reason))
            is RemoveCardCommand.GetCardStatus -> return action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> return action(Action.ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> return action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.SetValidated -> return action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Restart -> return action(Action.TransactionValidationRestart(command.transaction, command.failureReason))
            is RemoveCardCommand.SetCardIsRemoved -> return action(Action.RemoveCard(command.transactionId))
            is TransactionReaderCommands.RequireSignature -> return action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload))
            is TransactionReaderCommands.SignatureCollected -> return action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionSignatureCollectorReaderCommand.Failed -> return action(Action.TransactionSignatureFailed(command.transactionId, command.reason))
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> return action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> return action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> return action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> return action(Action.ShowThankYouMessage(command.transactionId, command.message))
            is TransactionReaderCommands.Complete -> return action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> return action(Action.CancelTransaction(command.id, command.reason, command.showFailureMessage))
            is ManagerReaderCommand.SetReadyState -> return action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> return action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> return action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> return action(Action.SetUpdating(command.message))
            is DatecsSoftwareUpdater.Command.SetFailed -> return action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> return action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> return action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> return action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> return action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> return action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> return action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> return action(Action.UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> return action(Action.UpdateTransaction(command.transaction))
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
            else -> {
                // Unlike every other branch, the value returned by action is negated here, so a
                // generic Request reports true when action returns false and false when it returns
                // true. Callers reading the result for a command that reaches this branch get the
                // opposite sense from every mapped command, so keep this branch separate when
                // regrouping the mapping.
                return !action(Action.Request(command))
            }
        }
    }

}
