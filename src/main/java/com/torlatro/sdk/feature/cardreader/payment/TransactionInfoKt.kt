/*
 * Maps a payment method to reader-specific strings for the supported reader models, and turns a
 * PurchaseInfo into a fresh TransactionInfo. JvmName fixes the Java-visible class name of these
 * top-level functions.
 */
@file:JvmName("TransactionInfoKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

private const val DATECS_PAYMENT_SWIPE = "datecs/swipe"

private const val DATECS_PAYMENT_CHIP = "datecs/chip"

private const val DATECS_PAYMENT_CONTACTLESS = "datecs/contactless"

/**
 * The model is checked first, so any model outside the four Datecs ones throws
 * IllegalArgumentException whatever the method is. For example, Chip on DatecsV2 yields "EMV".
 */
internal fun PaymentMethod.cardEntryMode(model: ReaderModel): String = when(model) {
    ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1 -> {
        when (this) {
            PaymentMethod.Swipe -> "MAGSTRIPE"
            PaymentMethod.Chip -> "EMV"
            PaymentMethod.Contactless -> "CONTACTLESS_EMV"
        }
    }
    else -> throw IllegalArgumentException("Unsupported reader model $model")
}

/**
 * Uses the same model check as cardEntryMode and returns one of the three path constants above.
 * For example, Contactless on DatecsTouchV1 yields DATECS_PAYMENT_CONTACTLESS.
 */
internal fun PaymentMethod.paymentUrl(model: ReaderModel): String = when(model) {
    ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1 -> {
        when (this) {
            PaymentMethod.Swipe -> DATECS_PAYMENT_SWIPE
            PaymentMethod.Chip -> DATECS_PAYMENT_CHIP
            PaymentMethod.Contactless -> DATECS_PAYMENT_CONTACTLESS
        }
    }
    else -> throw IllegalArgumentException("Unsupported reader model $model")
}

/**
 * Currency comes from the configuration, not the purchase. Installment option and cvm are reset,
 * and cardEntryStatus and isCanceled fall back to the constructor defaults None and false.
 */
internal fun PurchaseInfo.toTransactionInfo(configuration: PaymentConfiguration): TransactionInfo = TransactionInfoImpl(
    id = id,
    amount = amount,
    gratuity = gratuity,
    currency = configuration.currency,
    reference = reference,
    installmentOption = null,
    restartOnTimeout = restartOnTimeout,
    paymentConfiguration = configuration,
    isInstalmentsEnabled = isInstalmentsEnabled,
    isAuthInFlowEnabled = isAuthInFlowEnabled,
    cvm = Cvm.Unknown,
	accessibilityMode = accessibilityMode,
	readerPaymentProperties = readerPaymentProperties,
	processingMode = processingMode
)
