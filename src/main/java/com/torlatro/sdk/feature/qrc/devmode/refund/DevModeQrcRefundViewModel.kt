/*
 * Simulates a QR-code refund flow in dev mode by turning a chosen test case into LiveData states.
 * onStart moves Initial to Selection. onCaseClicked posts Loading, then after a 600 ms coroutine
 * delay posts either Failed with a reason or Completed with a mock refund. onBackPressed re-posts
 * the failure or posts Invalid. Factory passes reference and amount into the constructor.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.devmode.DevModeQrcRefundCases
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Completed
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Failed
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Initial
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Invalid
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Loading
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Selection
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeQrcRefundViewModel(
  val reference: String?,
  val amount: Long?,
) : ViewModel() {

  val state = MutableLiveData<DevModeQrcRefundState>(Initial)

  private fun onPaymentError(reason: RefundFailureReason) = runAfterLoading {
    state.postValue(Failed(reason))
  }

  private fun onPaymentSuccess(type: String) = runAfterLoading {
    // A null reference becomes an empty string and a null amount becomes 1000, so a PayPal case
    // with no amount yields a mock refund of 1000.
    val refund = DevModeQrcRefundResult().mockSuccessQrcRefund(type, reference ?: "", amount ?: 1000)
    state.postValue(Completed(refund))
  }

  /**
   * Loading is posted at once; the job runs in viewModelScope, so it is cancelled if the ViewModel
   * is cleared before the delay ends.
   */
  private fun runAfterLoading(job: () -> Unit) {
    state.postValue(Loading)
    viewModelScope.launch {
      delay(600) // fake
      job()
    }
  }

  fun onBackPressed() {
    val currentValue = state.value
    // A Failed state is re-posted with the same reason, so observers receive it again; every other
    // state becomes Invalid.
    if (currentValue is Failed) state.postValue(Failed(currentValue.reason))
    else state.postValue(Invalid)
  }

  fun onCaseClicked(case: DevModeQrcRefundCases) {
    // Cases not listed here reach the empty else branch and leave the state unchanged.
    when (case) {
      DevModeQrcRefundCases.InsufficientFunds -> onPaymentError(RefundFailureReason.InsufficientFunds)
      DevModeQrcRefundCases.RefundFailed -> onPaymentError(RefundFailureReason.Failed)
      DevModeQrcRefundCases.RefundNotFound -> onPaymentError(RefundFailureReason.NotFound)
      DevModeQrcRefundCases.SuccessPayPalRefund -> onPaymentSuccess("PayPal")
      DevModeQrcRefundCases.SuccessVenmoRefund -> onPaymentSuccess("Venmo")
      else -> {}
    }
  }

  fun onStart() {
    // Only a call made while in Initial switches to Selection; setValue needs the main thread.
    if (state.value !is Initial) return
    state.value = Selection
  }

  class Factory(
    private val reference: String?,
    private val amount: Long?,
  ) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // The cast is unchecked because create ignores modelClass and always builds this ViewModel.
      @Suppress("UNCHECKED_CAST")
      return DevModeQrcRefundViewModel(reference, amount) as T
    }
  }
}
