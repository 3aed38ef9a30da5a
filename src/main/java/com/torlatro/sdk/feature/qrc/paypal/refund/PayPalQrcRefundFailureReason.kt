/*
 * Defines the closed set of reasons a PayPal QR code refund can fail, as Parcelable types that can
 * be put in a Bundle. No subclass holds data. Each passes only a fixed label to the base class,
 * which uses it in toString.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * This constructor parameter is only the label used by toString below.
 */
sealed class PayPalQrcRefundFailureReason(private val toString: String) : Parcelable, FailureReason {
  @Parcelize
  class Cancelled internal constructor() : PayPalQrcRefundFailureReason("Cancelled")

  @Parcelize
  class NotAuthenticated internal constructor() : PayPalQrcRefundFailureReason("NotAuthenticated")

  @Parcelize
  class NotAuthorized internal constructor() : PayPalQrcRefundFailureReason("NotAuthorized")

  @Parcelize
  class AlreadyRefunded internal constructor() : PayPalQrcRefundFailureReason("AlreadyRefunded")

  @Parcelize
  class NotFound internal constructor() : PayPalQrcRefundFailureReason("NotFound")

  @Parcelize
  class AmountTooHigh internal constructor() : PayPalQrcRefundFailureReason("AmountTooHigh")

  @Parcelize
  class PartialRefundNotSupported internal constructor() : PayPalQrcRefundFailureReason("PartialRefundNotSupported")

  @Parcelize
  class InsufficientFunds internal constructor() : PayPalQrcRefundFailureReason("InsufficientFunds")

  @Parcelize
  class RefundExpired internal constructor() : PayPalQrcRefundFailureReason("RefundExpired")

  @Parcelize
  class TechnicalError internal constructor() : PayPalQrcRefundFailureReason("TechnicalError")

  @Parcelize
  class NetworkError internal constructor() : PayPalQrcRefundFailureReason("NetworkError")

  @Parcelize
  class Failed internal constructor() : PayPalQrcRefundFailureReason("Failed")

  /**
   * Cancelled prints as "PayPalQrcRefundFailureReason#Cancelled".
   */
  override fun toString(): String = "PayPalQrcRefundFailureReason#" + toString
}
