/*
 * Simulates a card refund in developer mode. A LiveData state starts Initial, and onStart moves it
 * to Selection. A chosen case posts Loading, then after a short coroutine delay posts either
 * Completed with a mock payload or Failed with a mock reason. onBackPressed re-posts the current
 * failure, or otherwise posts Invalid. The Factory builds the view model around the refund action,
 * whose amount feeds the mock payload.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.devmode.DevModeCardRefundCases
import com.torlatro.sdk.feature.cardreader.payment.devmode.DevModeRefundResult
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeCardRefundViewModel(private val cardRefund: CardAction.CardRefund) : ViewModel() {

    /**
     * Starts as Initial; onStart relies on that to move to Selection only on the first call.
     */
    val state: MutableLiveData<DevModeCardRefundState> = MutableLiveData(DevModeCardRefundState.Initial)

    private fun onRefundError(reason: RefundFailureReason) = runAfterLoading {
        state.postValue(DevModeCardRefundState.Failed(reason))
    }

    private fun onRefundSuccess() = runAfterLoading {
        // Runs only after the loading delay, so cardRefund.amount is read when the job fires, not
        // when the case is clicked.
        val payload: RefundPayload = DevModeRefundResult().mockSuccessRefundPayload(1000, cardRefund.amount)
        state.postValue(DevModeCardRefundState.Completed(payload))
    }

    /**
     * Posts Loading at once and runs the job 600 ms later in viewModelScope, so a job still
     * waiting when the view model is cleared never runs.
     */
    private fun runAfterLoading(job: () -> Unit) {
        state.postValue(DevModeCardRefundState.Loading)
        viewModelScope.launch {
            // keep the loading state visible for a moment before the result
            delay(600)
            job.invoke()
        }
    }

    fun onBackPressed() {
        val currentState = state.value
        // A failed refund re-posts the same reason so observers get Failed again; any other state,
        // including Completed, becomes Invalid.
        if (currentState is DevModeCardRefundState.Failed) {
            state.postValue(DevModeCardRefundState.Failed(currentState.reason))
        } else {
            state.postValue(DevModeCardRefundState.Invalid)
        }
    }

    fun onCaseClicked(cases: DevModeCardRefundCases, context: Context) {
        // Each listed case goes through runAfterLoading; any other case leaves the state
        // untouched.
        when (cases) {
            DevModeCardRefundCases.SuccessRefund -> onRefundSuccess()
            DevModeCardRefundCases.PaymentNotFound -> {
                onRefundError(DevModeRefundResult().mockRefundFailureReasonPaymentNotFound(context))
            }
            DevModeCardRefundCases.NotRefundable -> {
                onRefundError(DevModeRefundResult().mockRefundFailureReasonNotRefundable(context))
            }
            DevModeCardRefundCases.TechnicalError -> {
                onRefundError(DevModeRefundResult().mockRefundFailureReasonTechnicalError(context))
            }
            else -> {
            }
        }
    }

    fun onStart() {
        // Uses setValue rather than postValue, so it must run on the main thread; once past
        // Initial, repeated starts keep the current state.
        if (state.value !is DevModeCardRefundState.Initial) return
        state.value = DevModeCardRefundState.Selection
    }


    /**
     * Ignores modelClass and always returns this view model cast to T.
     */
    class Factory(private val cardRefund: CardAction.CardRefund) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DevModeCardRefundViewModel(
            cardRefund
        ) as T
    }
}
