/*
 * Describes the input of a card purchase: identity, amount, reference, gratuity, accessibility and
 * reader payment properties. It also holds internal flags and a processing mode that callers
 * outside the module cannot read. The internal companion create function is the only way shown to
 * obtain an instance. It builds a PurchaseInfoImpl and passes every argument explicitly, so the
 * default values declared on PurchaseInfoImpl are not used on this path.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode

import java.util.UUID

/**
 * Information typically used for a purchase
 */
abstract class PurchaseInfo {


    /**
     * Payment identificator
     */
    abstract val id: UUID

    /**
     * Amount
     */
    abstract val amount: Long

    /**
     * Transaction Reference
     */
    abstract val reference: TransactionReference

    /**
     * Gratuity info
     */
    abstract val gratuity: GratuityInfo

    /**
     * Re-start reader transaction on timeout.
     * Default value equals false
     */
    internal abstract val restartOnTimeout: Boolean

    /**
     * Internal feature flag
     */
    internal abstract val isInstalmentsEnabled: Boolean

    /**
     * Authorise payment flag
     */
    internal abstract val isAuthInFlowEnabled: Boolean

    /**
     * Accessibility information
     */
    abstract val accessibilityMode: AccessibilityMode

    /**
     * Reader payment properties
     */
    abstract val readerPaymentProperties: ReaderPaymentProperties

    companion object {
        /**
         * Arguments are passed by name, which keeps the three adjacent Boolean flags bound to the
         * right properties even if the parameter order of either function changes.
         */
        internal fun create(
            id: UUID,
            amount: Long,
            reference: TransactionReference,
            gratuity: GratuityInfo,
            restartOnTimeout: Boolean,
            isInstalmentsEnabled: Boolean,
            isAuthInFlowEnabled: Boolean,
            accessibilityMode: AccessibilityMode,
            readerPaymentProperties: ReaderPaymentProperties,
            processingMode: ProcessingMode,
        ): PurchaseInfo = PurchaseInfoImpl(
            id = id,
            amount = amount,
            reference = reference,
            gratuity = gratuity,
            restartOnTimeout = restartOnTimeout,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode,
        )
    }

    /**
     * Declared after the companion object but abstract like the other properties; PurchaseInfoImpl
     * supplies it through its constructor.
     */
    internal abstract val processingMode: ProcessingMode
}
