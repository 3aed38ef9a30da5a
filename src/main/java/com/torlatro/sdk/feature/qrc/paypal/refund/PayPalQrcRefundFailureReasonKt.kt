/*
 * Translates the generic refund failure reason into its PayPal counterpart of the same name,
 * creating a new instance on each call. The JvmName annotation fixes the JVM class name that Java
 * callers use to reach this function.
 */
@file:JvmName("PayPalQrcRefundFailureReasonKt")

package com.torlatro.sdk.feature.qrc.paypal.refund

import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason

/**
 * The when has no else branch, and Cancelled has no source case here. This mapping never returns
 * Cancelled, even though the PayPal type defines it.
 */
internal fun RefundFailureReason.toPayPalQrcRefundFailureReason() = when (this) {
  is RefundFailureReason.NotAuthenticated -> PayPalQrcRefundFailureReason.NotAuthenticated()
  is RefundFailureReason.NotAuthorized -> PayPalQrcRefundFailureReason.NotAuthorized()
  is RefundFailureReason.AlreadyRefunded -> PayPalQrcRefundFailureReason.AlreadyRefunded()
  is RefundFailureReason.NotFound -> PayPalQrcRefundFailureReason.NotFound()
  is RefundFailureReason.AmountTooHigh -> PayPalQrcRefundFailureReason.AmountTooHigh()
  is RefundFailureReason.PartialRefundNotSupported -> PayPalQrcRefundFailureReason.PartialRefundNotSupported()
  is RefundFailureReason.InsufficientFunds -> PayPalQrcRefundFailureReason.InsufficientFunds()
  is RefundFailureReason.RefundExpired -> PayPalQrcRefundFailureReason.RefundExpired()
  is RefundFailureReason.TechnicalError -> PayPalQrcRefundFailureReason.TechnicalError()
  is RefundFailureReason.NetworkError -> PayPalQrcRefundFailureReason.NetworkError()
  is RefundFailureReason.Failed -> PayPalQrcRefundFailureReason.Failed()
}
