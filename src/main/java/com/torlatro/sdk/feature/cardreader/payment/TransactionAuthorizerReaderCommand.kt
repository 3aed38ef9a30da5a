/*
 * Defines the commands of the transaction-authorization flow as one sealed family of
 * ReaderCommand, so when expressions over them can be exhaustive. They cover running batches of
 * parametrised commands, the outcomes of fast contactless, and finishing offline authorization.
 * Most carry only the transaction UUID. The declined-on-hold and restart variants, and both
 * offline ones, carry the full TransactionInfo instead.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

internal sealed interface TransactionAuthorizerReaderCommand : ReaderCommand {
    /**
     * Both payloads default to null, so a batch may carry an approved payload, a declined payload,
     * or neither.
     */
    class Batch(
        val id: UUID,
        val commands: List<ParametrisedCommand>,
        val transactionConfig: TransactionConfig,
        val approvedPayload: TransactionApprovedPayload? = null,
        val declinedPayload: TransactionDeclinedPayload? = null
    ) : TransactionAuthorizerReaderCommand

    /**
     * Carries a ParametrisedCommand.Builder, not a built command.
     */
    class RunCommand(
        val id: UUID,
        val command: ParametrisedCommand.Builder
    ) : TransactionAuthorizerReaderCommand

    class BatchDone(val id: UUID) : TransactionAuthorizerReaderCommand

    /**
     * sendAbort defaults to false unless the sender asks for an abort.
     */
    class Failed(
        val id: UUID,
        val reason: TransactionFailureReason,
        val sendAbort: Boolean = false
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessRequest(val id: UUID) : TransactionAuthorizerReaderCommand

    class FastContactlessApproveOnHold(val id: UUID, val approvedPayload: TransactionApprovedPayload) : TransactionAuthorizerReaderCommand

    class FastContactlessAbort(val id: UUID, val failureReason: TransactionFailureReason) : TransactionAuthorizerReaderCommand

    class FastContactlessCompletedDetachedFromReader(val id: UUID, val approvedPayload: TransactionApprovedPayload) : TransactionAuthorizerReaderCommand

    class FastContactlessDeclinedOnHold(val transaction: TransactionInfo, val declinedPayload: TransactionDeclinedPayload) : TransactionAuthorizerReaderCommand

    class FastContactlessRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : TransactionAuthorizerReaderCommand

    class FastContactlessFailed(val id: UUID, val reason: TransactionFailureReason) : TransactionAuthorizerReaderCommand

    /**
     * onlineAuthEvent is a nullable list of raw byte arrays. This class and
     * OfflineParseOnlineAuthEvent have identical fields and differ only by type.
     */
    class FinishOfflineAuth(
        val transaction: TransactionInfo,
        val transactionConfig: TransactionConfig,
        val onlineAuthEvent: List<ByteArray>?
    ) : TransactionAuthorizerReaderCommand

    class OfflineParseOnlineAuthEvent(
        val transaction: TransactionInfo,
        val transactionConfig: TransactionConfig,
        val onlineAuthEvent: List<ByteArray>?
    ) : TransactionAuthorizerReaderCommand
}
