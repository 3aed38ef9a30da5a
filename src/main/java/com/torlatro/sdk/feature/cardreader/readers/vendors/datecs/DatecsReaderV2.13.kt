package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Reader whose state changes go through reduce, which maps a current ReaderState and an Action to
 * the next ReaderState. Each branch there needs its own call. The smart cast on action picks the
 * ReaderState.reduce overload for that subtype at compile time, so merging branches into one call
 * would no longer pick the per-type overload.
 */
class DatecsReaderV2 :
    DatecsReader,
    MultiTransportReader {

    /**
     * Starts as null, meaning no transport has been recorded yet. Only code that assigns this
     * property sets it to a non-null value.
     */
    override var previousActiveTransportType: TransportType? = null

    // Routes each action to the reducer for its type.
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Connect -> current.reduce(action)
        is Action.Disconnect -> current.reduce(action)
        is Action.DisconnectTransport -> current.reduce(action)
        is Action.Connected -> current.reduce(action)
        is Action.AwaitingRx -> current.reduce(action)

        is Action.Request -> current.reduce(action)
        is Action.Response -> current.reduce(action)
        is Action.SetEncryption -> current.reduce(action)
        is Action.SetKeyIsInvalid -> current.reduce(action)

        is Action.CommandTimeout -> current.reduce(action)
        is Action.CommandNotSent -> current.reduce(action)

        is Action.ConfigurationStart -> current.reduce(action)
        is Action.ConfigurationBatch -> current.reduce(action)
        is Action.ConfigurationBatchResult -> current.reduce(action)
        is Action.FinishConfigurationCommand -> current.reduce(action)
        is Action.ConfigurationFailed -> current.reduce(action)
        is Action.ConfigurationDone -> current.reduce(action)
        is Action.SetNotConfiguredState -> current.reduce(action)

        is Action.UpdateDescriptorsBatch -> current.reduce(action)
        is Action.UpdateDescriptorsDone -> current.reduce(action)
        is Action.UpdateDescriptorsFailed -> current.reduce(action)

        is Action.DescriptorFetcherBatch -> current.reduce(action)
        is Action.DescriptorFetcherFailed -> current.reduce(action)
        is Action.SetHasDescriptors -> current.reduce(action)

        is Action.RequestGratuity -> current.reduce(action)
        is Action.CancelGratuity -> current.reduce(action)
        is Action.FailGratuity -> current.reduce(action)
        is Action.SetGratuityValue -> current.reduce(action)
        is Action.ShowGratuityErrorMessage -> current.reduce(action)

        is Action.FailInstallment -> current.reduce(action)
        is Action.WaitForInstallment -> current.reduce(action)
        is Action.SelectInstallment -> current.reduce(action)

        is Action.SetFinalAmount -> current.reduce(action)
        is Action.InitTransaction -> current.reduce(action)
        is Action.RequestAuth -> current.reduce(action)
        is Action.RequestValidation -> current.reduce(action)
        is Action.InitTransactionFailed -> current.reduce(action)
        is Action.StartTransaction -> current.reduce(action)

        is Action.TransactionAuthorizerFastContactLessRequest -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactlessAbort -> current.reduce(action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactlessFailed -> current.reduce(action)
        is Action.TransactionAuthorizerFailed -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactlessRestart -> current.reduce(action)

        is Action.WakeUp -> current.reduce(action)
        is Action.SendWakeupChain -> current.reduce(action)

        is Action.TransactionApproved -> current.reduce(action)
        is Action.TransactionAuthorizerBatch -> current.reduce(action)
        is Action.TransactionAuthorizerBatchDone -> current.reduce(action)
        is Action.TransactionAuthorizerRunCommand -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> current.reduce(action)

        is Action.GetCardStatus -> current.reduce(action)
        is Action.ShowRemoveCardMessage -> current.reduce(action)
        is Action.SetTransactionValidated -> current.reduce(action)
        is Action.TransactionValidationRestart -> current.reduce(action)
        is Action.SetValidationFailed -> current.reduce(action)
        is Action.RemoveCard -> current.reduce(action)

        is Action.TransactionRequireSignature -> current.reduce(action)
        is Action.TransactionSignatureCollected,
        -> current.reduce(action)
        is Action.TransactionSignatureFailed -> current.reduce(action)

        is Action.ShowApprovedMessage -> current.reduce(action)
        is Action.SetApprovedMessageShown -> current.reduce(action)

        is Action.ShowPaymentCanceledMessage -> current.reduce(action)
        is Action.ShowThankYouMessage -> current.reduce(action)

        is Action.CompleteTransaction -> current.reduce(action)
        is Action.CancelTransaction -> current.reduce(action)
        is Action.SetReady -> current.reduce(action)

        is Action.SetWaitingForAmount -> current.reduce(action)
        is Action.StopTransaction -> current.reduce(action)

        is Action.CheckSleep -> current.reduce(action)

        is Action.SetUpdating -> current.reduce(action)
        is Action.UpdateSetInProgress -> current.reduce(action)
        is Action.UpdateRunCommand -> current.reduce(action)
        is Action.UpdateSetFailed -> current.reduce(action)
        is Action.UpdateSetBatch -> current.reduce(action)
        is Action.UpdateSetRebooting -> current.reduce(action)
        is Action.UpdateRestart -> current.reduce(action)
        is Action.UpdateReconnect -> current.reduce(action)
        is Action.UpdateRebootTimeout -> current.reduce(action)
        is Action.UpdateTransaction -> current.reduce(action)
    }

    /**
     * Every input to the reader's state machine. reduce matches on this sealed type inside a when
     * expression, so adding a subclass fails to compile until reduce has a branch for it. Each
     * subclass overrides toString to return a fixed name, so printing an action shows only that
     * name and never its payload.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        /**
         * A plain class, not a data class, so equality is by identity and toString leaves the
         * cnData bytes out.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }

        /**
         * Carries the request together with its reply, so the reducer can tell which command the
         * response answers.
         */
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString() = "Response"
        }

        /**
         * The encryption value stays out of toString, so printing this action never shows channel
         * encryption state.
         */
        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString() = "SetEncryption"
        }

        /**
         * A singleton with no payload. It only marks the current key as invalid, and the reducer
         * decides what follows.
         */
        object SetKeyIsInvalid : Action() {
            override fun toString() = "SetKeyIsInvalid"
        }

        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        object CheckSleep : Action() {
            override fun toString() = "CheckSleep"
        }

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        /**
         * As with AwaitingRx, the wakeup bytes are left out of toString.
         */
        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext,
        ) : Action() {
            /**
             * The printed name is "StartConfiguration", not the class name. Searches over printed
             * actions must use this string.
             */
            override fun toString() = "StartConfiguration"
        }

        /**
         * The context string travels with the batch, and ConfigurationBatchResult carries a
         * context of its own.
         */
        class ConfigurationBatch(
            val commands: List<ParametrisedCommand>,
            val context: String,
        ) : Action() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(
            val result: List<ByteArray>,
            val context: String,
        ) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        /**
         * Holds the parts needed to finish configuration: the named commands keyed by name, the
         * software update data and the PIN bypass support.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        /**
         * Both the typed error and a free-text message are carried. Only the class name appears in
         * toString.
         */
        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString() = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }

        /**
         * The parameters are in the reverse order of ConfigurationBatch, with context first, so
         * positional calls must follow this order.
         */
        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }

        class SetReady(val message: String) : Action()
        class SetWaitingForAmount(val message: String) : Action()
    }
}
