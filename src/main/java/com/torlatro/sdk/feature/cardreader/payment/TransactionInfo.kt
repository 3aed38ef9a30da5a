package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import java.util.Currency
import java.util.UUID

/**
 * Describes a card payment transaction.
 *
 * Instances are immutable, every mutate call returns an updated [TransactionInfo].
 */
abstract class TransactionInfo : PurchaseInfo() {

	/**
	 * Fixed at creation. No mutate call changes it.
	 */
	abstract val currency: Currency

	/**
	 * Information about which customers verification method used for transaction
	 */
	abstract val cvm: Cvm

	/**
	 * Initially it is null, it might be changed to a selected [InstallmentOption]
	 */
	abstract val installmentOption: InstallmentOption?

	/**
	 * Initially it is set to [CardEntryStatus.None].
	 *
	 * It may be changed within different state of the payment. Beware to not use
	 * outdated value for subsequent calls.
	 */
	abstract val cardEntryStatus: CardEntryStatus

	/**
	 * Represents currently applied [PaymentConfiguration]
	 */
    internal abstract val paymentConfiguration: PaymentConfiguration

	/**
	 * Only markCanceled() sets this to true. Every mutate carries the current value forward, so
	 * once set it never reverts to false.
	 */
	internal abstract val isCanceled: Boolean

	abstract fun mutate(cvm: Cvm): TransactionInfo

	abstract fun mutate(accessibilityMode: AccessibilityModeType, config: AccessibilityModeConfig): TransactionInfo

	/**
	 * Returns a copy with isCanceled set to true. The receiver itself is not changed.
	 */
	abstract fun markCanceled(): TransactionInfo

	internal abstract fun mutate(cardEntryStatus: CardEntryStatus): TransactionInfo

	internal abstract fun mutate(configuration: PaymentConfiguration): TransactionInfo

	internal abstract fun mutate(installmentOption: InstallmentOption): TransactionInfo

	/**
	 * Amount and gratuity are replaced together as a pair, and every other field is kept.
	 */
	internal abstract fun mutate(amount: Long, gratuity: GratuityInfo): TransactionInfo

	companion object {

		/**
		 * Builds the initial transaction. installmentOption always starts null, and
		 * cardEntryStatus and isCanceled take the constructor defaults of None and false.
		 */
		internal operator fun invoke(
            id: UUID,
            amount: Long,
            currency: Currency,
            reference: TransactionReference,
            configuration: PaymentConfiguration,
            gratuity: GratuityInfo,
            restartOnTimeout: Boolean = false,
            isInstalmentsEnabled: Boolean = true,
			isAuthInFlowEnabled: Boolean = false,
			cvm: Cvm = Cvm.Unknown,
			accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
			readerPaymentProperties: ReaderPaymentProperties = ReaderPaymentProperties.default(),
			processingMode: ProcessingMode = ProcessingMode.ONLINE
        ): TransactionInfo = TransactionInfoImpl(
			id = id,
			amount = amount,
			currency = currency,
			reference = reference,
			paymentConfiguration = configuration,
			gratuity = gratuity,
			installmentOption = null,
			restartOnTimeout = restartOnTimeout,
			isInstalmentsEnabled = isInstalmentsEnabled,
			isAuthInFlowEnabled = isAuthInFlowEnabled,
			cvm = cvm,
			accessibilityMode = accessibilityMode,
			readerPaymentProperties = readerPaymentProperties,
			processingMode = processingMode
		)
	}
}
