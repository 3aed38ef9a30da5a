/*
 * Defines the gratuity step as reader states and the commands sent to the reader. RequestGratuity,
 * or RequestInAppGratuity when the tip is asked on the phone, starts the step with the style, the
 * maximum percentage and the cents flag. Progress comes back through the State sub-interfaces,
 * each tied to its transaction, and HasGratuityValue marks that the amount is settled.
 * SetGratuityValue hands the checked TransactionInfo back. ShowErrorMessage, ShowAmountError and
 * CloseTippingAmountError drive the error prompts, and CancelGratuity and Failed end the step with
 * a TransactionFailureReason.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import java.util.UUID

/**
 * Asks the reader (or the app) for the gratuity of a transaction once the reader has started it,
 * checks the answer and hands the final amount back to the reader.
 */
internal interface GratuityManager : ReaderStateManager {

    /**
     * The outcome of a gratuity request, reported in GratuityProvided.status.
     */
    enum class GratuityStatus { Ok, Timeout, Canceled, GeneralError }

    /**
     * Reader states of the gratuity step.
     */
    interface State : ReaderState {
        /**
         * Every state of this step carries the transaction it belongs to.
         */
        val transaction: TransactionInfo

        interface WaitingForGratuity : State {
            /**
             * Nullable, so a waiting state may come without a tipping event.
             */
            val tippingEvent: TippingEvent?
        }

        /**
         * gratuity is paired with requestType, the style needed to read it, as
         * CardGratuityValidator does: a total for Total, the tip alone for the other styles.
         */
        interface GratuityProvided : State {
            val info: CardReaderInfo
            val status: GratuityStatus
            val requestType: GratuityRequestType
            val gratuity: Long
            /**
             * Nullable; a provided gratuity need not come with a completed event.
             */
            val tippingCompletedEvent: TippingCompletedEvent?
        }

        /**
         * Carries the reader configuration along with the reader info.
         */
        interface ShowingError : State {
            val info: CardReaderInfo
            val configuration: ReaderConfiguration
        }

        interface CancelGratuityRequested : State {
            val info: CardReaderInfo
        }

        /**
         * Holds the error and style tags only, with no reader info.
         */
        interface TippingAmountErrorReceived : State {
            val error: TippingEventTagError
            val style: TippingEventTagStyle
        }

        /**
         * The gratuity is settled; [transaction] holds the final amount.
         */
        interface HasGratuityValue : State
    }

    /**
     * Each command prints as its name plus the transaction id, e.g. RequestGratuity[id], and shows
     * nothing else of its payload.
     */
    sealed class Command : ReaderCommand {
        /**
         * Takes the style, the cents flag and a ParametrisedCommand.Builder as plain constructor
         * parameters and exposes them as requestType, allowCents and command.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            apiStyle: GratuityRequestType,
            val maxPercentage: Int,
            centsAllowed: Boolean,
            readerCommand: ParametrisedCommand.Builder,
        ) : Command() {
            val requestType: GratuityRequestType = apiStyle
            val allowCents: Boolean = centsAllowed
            val command: ParametrisedCommand.Builder = readerCommand
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        /**
         * The gratuity is asked on the phone, not on the reader.
         */
        class RequestInAppGratuity(
            val transaction: TransactionInfo,
            apiStyle: GratuityRequestType,
            val maxPercentage: Int,
            centsAllowed: Boolean,
        ) : Command() {
            /**
             * Same renaming as RequestGratuity, but with no reader command builder.
             */
            val requestType: GratuityRequestType = apiStyle
            val allowCents: Boolean = centsAllowed
            override fun toString() = "RequestInAppGratuity[${transaction.id}]"
        }

        /**
         * Carries the whole TransactionInfo; when it comes from a Valid result of
         * CardGratuityValidator, its amount already includes the tip.
         */
        class SetGratuityValue(val transaction: TransactionInfo) : Command() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        /**
         * Keyed by the transaction id only; the title is exposed as message and the prompt as
         * readerPrompt.
         */
        class ShowErrorMessage(val transactionId: UUID, title: String, val error: GratuityValueError, prompt: ReaderPrompt) : Command() {
            val message: String = title
            val readerPrompt: ReaderPrompt = prompt
            override fun toString() = "ShowErrorMessage[$transactionId]"
        }

        /**
         * Same shape as ShowErrorMessage; being a separate type, it can be told apart from it only
         * by type.
         */
        class ShowAmountError(val transactionId: UUID, title: String, val error: GratuityValueError, prompt: ReaderPrompt) : Command() {
            val message: String = title
            val readerPrompt: ReaderPrompt = prompt
            override fun toString() = "ShowAmountError[$transactionId]"
        }

        class CloseTippingAmountError(val transactionId: UUID) : Command() {
            override fun toString() = "CloseTippingAmountError[$transactionId]"
        }

        /**
         * CancelGratuity and Failed both end the step with a TransactionFailureReason and differ
         * only in type.
         */
        class CancelGratuity(val transactionId: UUID, val reason: TransactionFailureReason) : Command() {
            override fun toString() = "CancelGratuity[$transactionId]"
        }

        class Failed(val transactionId: UUID, val reason: TransactionFailureReason) : Command() {
            override fun toString() = "Failed[$transactionId]"
        }
    }
}
