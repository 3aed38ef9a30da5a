/*
 * Declares the kinds of reader state a card payment passes through, from starting the transaction
 * to completion, decline or failure. Every kind but ReadyForTransaction extends this interface, so
 * it carries the transaction and the reader's configuration. ReadyForTransaction extends the
 * updating state instead and belongs to no transaction. The backend conversation
 * (TransactionConfig) appears from Authorizing on, and the approved payload from Approved on, so
 * the states after them can hand both forward.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * The kinds of reader state that a card transaction goes through. A reader's own states implement
 * them; the transaction and the state managers tell them apart. Each carries the transaction it
 * belongs to.
 */
internal interface TransactionReaderStates : ReaderState.InTransaction {
    val transaction: TransactionInfo
    val configuration: ReaderConfiguration

    /**
     * The reader is idle and configured, and may start a transaction (no mandatory update due).
     */
    interface ReadyForTransaction : ReaderState.Updating

    /**
     * The reader took the transaction and is about to fetch what it needs.
     */
    interface TransactionStarted : TransactionReaderStates

    /**
     * The reader has the descriptors of the transaction initialisation command.
     */
    interface HasDescriptors : TransactionReaderStates

    /**
     * The amount, gratuity and instalments are settled.
     */
    interface HasFinalAmount : TransactionReaderStates

    /**
     * The cardholder is asked for a gratuity, and the three values describe how it is asked and
     * what input is allowed. The nested kinds are the same request after an unsupported or
     * rejected entry; two of them also carry the error that caused it.
     */
    interface RequestingGratuity : TransactionReaderStates {
        val requestType: GratuityRequestType
        val maxPercentage: Int
        val allowCents: Boolean

        interface GratuityNotSupported : RequestingGratuity

        interface GratuityValueInvalid : RequestingGratuity {
            val error: GratuityValueError
        }

        interface TippingAmountError : RequestingGratuity {
            val error: GratuityValueError
        }
    }

    /**
     * The cardholder picks one of the offered instalment options.
     */
    interface SelectingInstallment : TransactionReaderStates {
        val options: List<InstallmentOption>
    }

    /**
     * Accessibility mode selection: the mode being offered and the configurations available for
     * it.
     */
    interface SelectingAccessibilityMode : TransactionReaderStates {
        val mode: AccessibilityModeType
        val configs: List<AccessibilityModeConfig>
    }

    /**
     * Waits for a card, or reads it.
     */
    interface Preparing : TransactionReaderStates

    interface PinEntrance : TransactionReaderStates {
        val digits: Int
    }

    interface OnlinePinEntrance : TransactionReaderStates

    interface WrongPin : TransactionReaderStates {
        val lastAttempt: Boolean
    }

    /**
     * The payment is sent to the backend for authorisation.
     */
    interface Authorizing : TransactionReaderStates {
        /**
         * From here on the state carries the backend conversation, which Validating and Approved
         * keep.
         */
        val transactionConfig: TransactionConfig
    }

    /**
     * The backend's answer is checked with the card.
     */
    interface Validating : TransactionReaderStates {
        val transactionConfig: TransactionConfig

        /**
         * What the card answered to the backend's last commands.
         */
        val response: List<ByteArray>
    }

    /**
     * Approval is reached and payload holds the result. SignatureRequired, ApprovedMessage,
     * RemoveCard and Completing all carry the payload forward, so it reaches completion.
     */
    interface Approved : TransactionReaderStates {
        val transactionConfig: TransactionConfig
        val payload: TransactionApprovedPayload

        /**
         * The payment went on without the reader (fast contactless): nothing is shown on it.
         */
        val isDetachedFromReader: Boolean
    }

    interface SignatureRequired : TransactionReaderStates {
        val payload: TransactionApprovedPayload
        val merchantInfo: MerchantInfo
    }

    interface ApprovedMessage : TransactionReaderStates {
        val payload: TransactionApprovedPayload
    }

    interface RemoveCard : TransactionReaderStates {
        val payload: TransactionApprovedPayload
    }

    interface Completing : TransactionReaderStates {
        val payload: TransactionApprovedPayload
    }

    /**
     * The payment is over on the reader, approved or not.
     */
    interface Completed : TransactionReaderStates

    /**
     * Declined and Failing both carry a failure reason; only Declined also carries the
     * conversation.
     */
    interface Declined : TransactionReaderStates {
        val reason: TransactionFailureReason

        /**
         * The conversation of the declined transaction, when it had reached the backend.
         */
        val transactionConfig: TransactionConfig?
    }

    interface Failing : TransactionReaderStates {
        val reason: TransactionFailureReason
    }
}
