package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

internal class DatecsReaderV3(
        override val info: ReaderInfo,
        private val accountState: AccountState,
        private val driverSettings: MergedDriverSettings,
        private val vendorInfo: VendorSpecificInfo,
        factoryServices: Services
) : DatecsReader, MultiTransportReader {
    /**
     * TAG is internal so other code in this module can use the same prefix. It is only the first
     * part of the logger tag above.
     */
    companion object {
        internal const val TAG = "Datecs3Reader"
    }

    /**
     * The logger tag combines TAG with this reader's id, for example "Datecs3Reader: " followed by
     * the id. Lines from several connected readers can then be told apart. The rest of the
     * services are taken from factoryServices.
     */
    override val services =
            Services.builder(factoryServices)
                    .setLogger(tag = "$TAG: ${info.id}", base = factoryServices.logger)
                    .build()

    /**
     * Every step of this reader is one subtype of this sealed class, so a `when` over Action must
     * cover each one. Adding a subtype breaks any exhaustive `when` until it handles the new case.
     */
    sealed class Action {
        // A plain object, so it keeps the default identity-based toString and equals.
        object Stop : Action()

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }

        // There is no toString override, so this renders with the default Object form (class name
        // and hash) rather than its fields.
        class SetReady(
                val showIdle: Boolean,
                val message: String,
                val readerPrompt: ReaderPrompt
        ) : Action()

        // Like SetReady, this keeps the default toString, so its message and prompt are not shown
        // when it is printed.
        class SetWaitingForAmount(
                val message: String,
                val readerPrompt: ReaderPrompt
        ) : Action()

        // toString shows only the transaction id, not the full TransactionInfo.
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) :
                Action() {
            override fun toString() = "TransactionApproved[$id]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        // The descriptor bytes are left out of toString, so logging this action prints only its
        // name and not the raw data.
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        // The command builder is carried along with the gratuity limits and is not shown in
        // toString.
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
                val readerPrompt: ReaderPrompt
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[$id]"
        }

        class ShowTippingAmountError(
                val id: UUID,
                val message: String,
                val error: GratuityValueError,
                val readerPrompt: ReaderPrompt
        ) : Action() {
            override fun toString() = "ShowTippingAmountError[$id]"
        }

        class CloseTippingAmountError(val id: UUID) : Action() {
            override fun toString() = "CloseTippingAmountError[$id]"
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
            override fun toString() = "SelectInstallment[${id}]"
        }

        class WaitForInstallment(
                val id: UUID,
                val options: List<InstallmentOption>,
                val message: String
        ) : Action() {
            override fun toString() = "WaitForInstallment[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[${id}]"
        }

        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) :
                Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        // toString shows only the id. The config and raw response bytes never become part of the
        // logged text.
        class RequestAuth(
                val id: UUID,
                val config: TransactionConfig,
                val response: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestAuth[$id]"
        }

        class RequestValidation(
                val id: UUID,
                val config: TransactionConfig,
                val response: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        // Both payloads default to null. Nothing here stops a caller from passing both, or
        // neither, so whoever handles this action has to deal with every combination.
        class TransactionAuthorizerBatch constructor(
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

        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) :
                Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$id]"
        }

        // sendAbort defaults to false, so a failure raised without it does not ask for an abort.
        // Callers must set it explicitly when they want one.
        class TransactionAuthorizerFailed(
                val id: UUID,
                val reason: TransactionFailureReason,
                val sendAbort: Boolean = false
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[$id]"
        }

        class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactLessRequest[$id]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
                val id: UUID,
                val approvedPayload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
                val id: UUID,
                val declinedPayload: TransactionDeclinedPayload
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessRestart(
                val transaction: TransactionInfo,
                val failureReason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val id: UUID,
            val failureReason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        class TransactionAuthorizerFinishOfflineAuth(
            val id: UUID,
            val onlineAuthEvent: List<ByteArray>
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFinishOfflineAuth[$id]"
        }

        // Being a data object, this gets a toString of just its name and structural equality. The
        // plain objects and classes here keep the default identity-based equals.
        data object UpdateDescriptorsStarted : Action()
    }

    /**
     * process is a suspend function, so implementations may suspend while handling an action and
     * must be called from a coroutine.
     */
    interface ActionProcessor {
        suspend fun process(action: Action)
    }

}
