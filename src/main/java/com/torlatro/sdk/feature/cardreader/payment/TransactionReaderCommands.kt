/*
 * Defines the transaction commands passed around as ReaderCommand values, one class per step of a
 * card payment: start, approval, signature request and capture, cancel, accessibility-mode setup
 * and completion. Since the class is sealed, a when over these commands can be exhaustive. Every
 * command except Start names its transaction by a UUID id.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import java.util.UUID

internal sealed class TransactionReaderCommands : ReaderCommand {
    /**
     * Opens a transaction from its TransactionInfo; it is the only command here without an id.
     */
    class Start(
        val transaction: TransactionInfo,
    ) : TransactionReaderCommands()

    class Approved(
        val id: UUID,
        val payload: TransactionApprovedPayload,
    ) : TransactionReaderCommands()

    class RequireSignature(
        val id: UUID,
        val message: String,
        val merchantInfo: MerchantInfo,
        val payload: TransactionApprovedPayload,
        val readerPrompt: ReaderPrompt,
    ) : TransactionReaderCommands()

    class SignatureCollected(
        val id: UUID,
        val signature: Signature,
    ) : TransactionReaderCommands()

    /**
     * showFailureMessage defaults to true, so a caller must pass false to cancel without a failure
     * message.
     */
    class Cancel(
        val id: UUID,
        val reason: TransactionFailureReason,
        val showFailureMessage: Boolean = true,
    ) : TransactionReaderCommands()

    class RequestAccessibilityMode(
        val id: UUID,
        val type: AccessibilityModeType,
    ) : TransactionReaderCommands()

    class ConfigureAccessibilityMode(
        val id: UUID,
        val type: AccessibilityModeType,
        val config: AccessibilityModeConfig,
    ) : TransactionReaderCommands()

    class CancelAccessibilityModeConfiguration(
        val id: UUID,
    ) : TransactionReaderCommands()

    /**
     * Carries only the id, with no payload, unlike Approved.
     */
    class Complete(val id: UUID) : TransactionReaderCommands()
}
