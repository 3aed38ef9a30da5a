package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.State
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * This reader exposes a single entry point, command, that turns every incoming reader command into
 * an Action and hands it to the action handler. Commands come from the configurator, update
 * fetcher, software updater, transaction, gratuity, installment and message managers, and all of
 * them meet in that one method. A new command type either gets its own branch in command or falls
 * through to the generic request. The class implements both DatecsReader and MultiTransportReader,
 * so the same dispatch serves callers that hold either type.
 */
internal class DatecsReaderV3(private val logger: Log, context: CloroContext) : DatecsReader, MultiTransportReader {
    /**
     * The reader state comes from the context once, when the reader is built, through cloroState.
     * This reader does not create or own a separate state of its own.
     */
    private val state: State<ReaderState> = context.cloroState()
    
    /**
     * Maps each incoming reader command to the matching action and hands it to the action handler.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's simple class name is logged, never its fields. Encryption settings,
        // payment payloads, signatures and amounts carried by commands do not go into this log
        // line. The log runs before dispatch, so it is also written for commands that end up
        // throwing or going through the generic request path.
        logger.d("Scheduling command ${command::class.java.simpleName}")
        return when(command) {
            is DatecsReaderCommand.SendWakeupChain ->  action(SendWakeupChain(command.data))
            is DatecsReaderCommand.CheckSleep -> action(CheckSleep)
            is DatecsReaderCommand.SetupEncryption ->  action(SetEncryption(command.encryption))
            is DatecsReaderCommand.SetKeyIsNotValid -> action(SetKeyIsInvalid)
            is ReaderConfigurator.Command.Start -> action(ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport, command.storeAndForwardSupport))
            is ReaderConfigurator.Command.SetDone -> action(ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(SetNotConfiguredState)
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(UpdateDescriptorsFailed(command.error, command.message))
            is TransactionReaderCommands.Start -> action(StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(TransactionApproved(command.id, command.payload))
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity -> action(
                RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command
                )
            )

            is GratuityManager.Command.SetGratuityValue -> action(SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )

            is GratuityManager.Command.ShowAmountError -> action(
                ShowTippingAmountError(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )

            is GratuityManager.Command.CloseTippingAmountError -> action(CloseTippingAmountError(command.transactionId))
            is GratuityManager.Command.CancelGratuity -> action(CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> action(FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment -> action(
                WaitForInstallment(
                    command.id,
                    command.options,
                    command.message
                )
            )

            is InstallmentManager.Command.SelectInstallment -> action(
                SelectInstallment(
                    command.id,
                    command.option
                )
            )

            is InstallmentManager.Command.SetFinalAmount -> action(SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand -> action(InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )

            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )

            is DatecsTransactionsInitializer.Command.Failed -> action(InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> action(
                TransactionAuthorizerFailed(
                    command.id,
                    command.reason,
                    command.sendAbort,
                )
            )

            is TransactionAuthorizerReaderCommand.Batch -> action(
                TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.RunCommand -> action(
                TransactionAuthorizerRunCommand(
                    command.id,
                    command.command
                )
            )

            is TransactionAuthorizerReaderCommand.BatchDone -> action(TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(
                TransactionAuthorizerFastContactLessRequest(
                    command.id
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id,
                    command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                TransactionAuthorizerFastContactlessAbort(
                    command.id,
                    command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id,
                    command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                TransactionAuthorizerFastContactlessRestart(
                    command.transaction,
                    command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(
                TransactionAuthorizerFastContactlessFailed(
                    command.id,
                    command.reason
                )
            )

            is TransactionAuthorizerReaderCommand.FinishOfflineAuth -> action(
                TransactionAuthorizerFinishOfflineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent
                )
            )

            is TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent -> action(
                TransactionAuthorizerParseOfflineOnlineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent
                )
            )

            is RemoveCardCommand.GetCardStatus -> action(GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> action(
                SetValidationFailed(
                    command.id,
                    command.reason
                )
            )

            is TransactionValidatorStateReaderCommand.SetValidated -> action(
                SetTransactionValidated(
                    command.id,
                    command.payload
                )
            )

            is TransactionValidatorStateReaderCommand.Restart -> action(
                TransactionValidationRestart(
                    command.transaction,
                    command.failureReason
                )
            )

            is RemoveCardCommand.SetCardIsRemoved -> action(RemoveCard(command.transactionId))
            is TransactionReaderCommands.RequireSignature -> action(
                TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload,
                    command.readerPrompt
                )
            )

            is TransactionReaderCommands.SignatureCollected -> action(
                TransactionSignatureCollected(
                    command.id,
                    command.signature
                )
            )

            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                TransactionSignatureFailed(
                    command.transactionId,
                    command.reason
                )
            )

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                ShowApprovedMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )

            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(
                SetApprovedMessageShown(
                    command.transactionId
                )
            )

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                ShowPaymentCanceledMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )

            is ThankYouMessageCommand.ShowThankYouMessage -> action(
                ShowThankYouMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )

            is TransactionReaderCommands.Complete -> action(CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                CancelTransaction(
                    command.id,
                    command.reason,
                    command.showFailureMessage
                )
            )

            is ManagerReaderCommand.SetReadyState -> action(
                SetReady(
                    command.showIdle,
                    command.message,
                    command.readerPrompt
                )
            )

            is ManagerReaderCommand.SetWaitingAmount -> action(SetWaitingForAmount(command.message, command.readerPrompt))
            is ManagerReaderCommand.StopTransaction -> action(StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(SetUpdating(command.message, command.readerPrompt))
            is DatecsSoftwareUpdater.Command.SetFailed -> action(UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(
                UpdateSetInProgress(
                    command.commands,
                    command.context
                )
            )

            is DatecsSoftwareUpdater.Command.RunCommand -> action(UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(
                UpdateTransaction(command.transaction)
            )

            is ManagerReaderCommand.Connect -> action(Connect)
            is ManagerReaderCommand.Disconnect -> action(Disconnect)
            is ReaderCommand.WakeUp -> action(DatecsReaderV3.Action.WakeUp)
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
            // Any other command is passed on as a generic request
            else -> !action(Request(command))
        }
    }
}
