/*
 * Turns a payment type validator result into the failure reason a transaction reports when
 * validation does not pass.
 */
@file:JvmName("QrcTransactionInfoInternalKt")

package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.core.payment.PaymentTypeValidator

internal fun PaymentTypeValidator.Result.toQrcTransactionFailureReason(): QrcTransactionFailureReason {
  return when (this) {
    is PaymentTypeValidator.Result.NotAuthenticated -> QrcTransactionFailureReason.NotAuthenticated
    is PaymentTypeValidator.Result.EmptyConfigurationForCurrency -> QrcTransactionFailureReason.NotAuthenticated
    is PaymentTypeValidator.Result.EmptyConfigurationForPaymentType -> QrcTransactionFailureReason.NotAuthenticated
    is PaymentTypeValidator.Result.AboveMaximum -> QrcTransactionFailureReason.AboveMaximum(amount)
    is PaymentTypeValidator.Result.BelowMinimum -> QrcTransactionFailureReason.BelowMinimum(amount)
    is PaymentTypeValidator.Result.EmptyMaximumAmount -> QrcTransactionFailureReason.TechnicalError
    is PaymentTypeValidator.Result.EmptyMinimumAmount -> QrcTransactionFailureReason.TechnicalError
    is PaymentTypeValidator.Result.Ok -> throw AssertionError()
  }
}
