/*
 * Holds the state of one card payment as an immutable value: each mutate or markCanceled builds a
 * fresh TransactionInfoImpl from all sixteen current fields and replaces only the one field it
 * targets (amount and gratuity are replaced together). The receiver is never changed, so a caller
 * that ignores the return value keeps the old state. Because every copy forwards isCanceled,
 * cardEntryStatus and installmentOption unchanged, a value set by one call survives every later
 * call on the returned object. Only the accessibility mutate can fail, by throwing.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import java.util.Currency
import java.util.UUID

/**
 * Constructor defaults give a fresh transaction no installment option, CardEntryStatus.None, not
 * canceled and Cvm.Unknown. readerPaymentProperties has no default and must always be passed.
 * isAuthInFlowEnabled defaults to true here, while the companion factory in TransactionInfo passes
 * false unless told otherwise, so constructing this class directly and calling the factory give
 * different defaults.
 */
internal class TransactionInfoImpl(
    override val id: UUID,
    override val amount: Long,
    override val currency: Currency,
    override val reference: TransactionReference,
    override val paymentConfiguration: PaymentConfiguration,
    override val gratuity: GratuityInfo,
    override val installmentOption: InstallmentOption? = null,
    override val restartOnTimeout: Boolean = false,
    override val cardEntryStatus: CardEntryStatus = CardEntryStatus.None,
    override val isCanceled: Boolean = false,
    override val isInstalmentsEnabled: Boolean = true,
    override val isAuthInFlowEnabled: Boolean = true,
    override val cvm: Cvm = Cvm.Unknown,
    override val accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
    override val readerPaymentProperties: ReaderPaymentProperties,
    override val processingMode: ProcessingMode = ProcessingMode.ONLINE
) : TransactionInfo() {
    /**
     * Replaces only cvm. Cancellation, card entry status and installment choice carry over
     * unchanged.
     */
    override fun mutate(cvm: Cvm): TransactionInfo {
        return TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode
        )
    }

    /**
     * Sets isCanceled to true. No method here sets it back to false, and every other copy forwards
     * it, so once canceled the flag stays true on every object derived from the result.
     */
    override fun markCanceled(): TransactionInfo {
        return TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = true,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode
        )
    }

    /**
     * The parameter is non-null, so this can set or replace an installment option but cannot clear
     * it. Only construction produces a null option.
     */
    override fun mutate(installmentOption: InstallmentOption): TransactionInfo {
        return TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode
        )
    }

    /**
     * Accepts only a HighContrastModeType config; both mode types then wrap that same config. For
     * example, Speech with a HighContrastModeType config yields
     * AccessibilityMode.SpeechMode(config). Any other config throws AssertionError, which is an
     * Error and not an Exception, so a catch (e: Exception) in a caller will not intercept it.
     */
    override fun mutate(accessibilityMode: AccessibilityModeType, config: AccessibilityModeConfig): TransactionInfo {
        if (config is HighContrastModeType) {
            // This local shadows the parameter of the same name, so the constructor below receives
            // the wrapped AccessibilityMode and not the raw AccessibilityModeType.
            val accessibilityMode = when (accessibilityMode) {
                AccessibilityModeType.HighContrast -> AccessibilityMode.HighContrast(config)
                AccessibilityModeType.Speech -> AccessibilityMode.SpeechMode(config)
            }
            return TransactionInfoImpl(
                id = id,
                amount = amount,
                currency = currency,
                reference = reference,
                paymentConfiguration = paymentConfiguration,
                gratuity = gratuity,
                installmentOption = installmentOption,
                restartOnTimeout = restartOnTimeout,
                cardEntryStatus = cardEntryStatus,
                isCanceled = isCanceled,
                isInstalmentsEnabled = isInstalmentsEnabled,
                isAuthInFlowEnabled = isAuthInFlowEnabled,
                cvm = cvm,
                accessibilityMode = accessibilityMode,
                readerPaymentProperties = readerPaymentProperties,
                processingMode = processingMode
            )
        } else {
            // The local mode exists only inside the if branch, so here the message prints the
            // AccessibilityModeType parameter.
            throw AssertionError("Not supported config $config for mode $accessibilityMode")
        }
    }

    /**
     * Amount and gratuity are replaced as a pair. Currency is kept, so the new amount is read in
     * the transaction's existing currency.
     */
    override fun mutate(amount: Long, gratuity: GratuityInfo): TransactionInfo {
        return TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode
        )
    }

    /**
     * Returns a copy with the new status. The receiver keeps the old status, so callers must carry
     * the returned object forward.
     */
    override fun mutate(cardEntryStatus: CardEntryStatus): TransactionInfo {
        return TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode
        )
    }

    /**
     * Swaps the payment configuration but keeps the currency fixed at construction. Unlike
     * toTransactionInfo, it does not re-read configuration.currency.
     */
    override fun mutate(configuration: PaymentConfiguration): TransactionInfo {
        return TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = configuration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
            readerPaymentProperties = readerPaymentProperties,
            processingMode = processingMode
        )
    }
}
