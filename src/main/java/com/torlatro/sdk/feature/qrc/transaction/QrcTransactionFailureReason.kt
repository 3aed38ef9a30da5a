/*
 * Lists the ways a QR-code transaction can fail as a sealed hierarchy, so a when expression over
 * it must cover every case; each reason returns its own name from toString, and only the two
 * amount limits carry data.
 */
package com.torlatro.sdk.feature.qrc.transaction

sealed class QrcTransactionFailureReason(private val name: String) {
  override fun toString(): String = name

  /**
   * Also produced when the socket reports a Cancelled error.
   */
  object CancelledByBuyer : QrcTransactionFailureReason("CancelledByBuyer")
  object CancelledByMerchant : QrcTransactionFailureReason("CancelledByMerchant")
  object Timeout : QrcTransactionFailureReason("Timeout")
  object TechnicalError : QrcTransactionFailureReason("TechnicalError")
  object NetworkError : QrcTransactionFailureReason("NetworkError")
  object NotAuthenticated : QrcTransactionFailureReason("NotAuthenticated")
  object ActivationNotCompleted : QrcTransactionFailureReason("ActivationNotCompleted")
  /**
   * The amount is copied as is from the validator's AboveMaximum result.
   */
  class AboveMaximum(val amount: Long) : QrcTransactionFailureReason("AboveMaximum")
  class BelowMinimum(val amount: Long) : QrcTransactionFailureReason("BelowMinimum")
  object LocationFetchFailed : QrcTransactionFailureReason("LocationFetchFailed")
  object ProductWithoutDescription : QrcTransactionFailureReason("ProductWithoutDescription")
  object BackendError : QrcTransactionFailureReason("BackendError")
  object SellerDataError : QrcTransactionFailureReason("SellerDataError")
  object FeatureNotEnabled : QrcTransactionFailureReason("FeatureNotEnabled")
}
