/*
 * Simulates a card payment for dev mode by moving a LiveData state through timed steps. The screen
 * calls onStart to go from Initial to Selection, then calls onCaseClicked with the chosen case. A
 * success runs Loading, then Approved, then Completed, with delays between them, while the cancel
 * and technical-error cases run Loading and then Failed. The timed steps run in viewModelScope and
 * publish with postValue, so observers receive the states on the main thread.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.devmode.DevModeCardPaymentCases
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.devmode.DevModeTransactionResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeCardPaymentViewModel(
    val reference: String?,
    val amount: Long,
    val tippingConfiguration: InternalTippingConfiguration?,
) :
    ViewModel() {

    val state = MutableLiveData<DevModeCardPaymentState>(DevModeCardPaymentState.Initial)

    fun onStart() {
        // Only the Initial state advances, so calling onStart again after a configuration change
        // doesn't reset a flow already in progress; setValue here must be called on the main
        // thread.
        if (state.value !is DevModeCardPaymentState.Initial) return
        state.value = DevModeCardPaymentState.Selection
    }

    fun onBackPressed() {
        val currentState = state.value
        // A failure keeps its reason by posting a fresh Failed state; any other state, Loading and
        // Completed included, becomes Invalid.
        if (currentState is DevModeCardPaymentState.Failed) {
            state.postValue(DevModeCardPaymentState.Failed(currentState.reason))
        } else {
            state.postValue(DevModeCardPaymentState.Invalid)
        }
    }

    fun onCaseClicked(paymentCase: DevModeCardPaymentCases, context: Context) {
        when (paymentCase) {
            DevModeCardPaymentCases.SuccessPaid -> {
                // When tipping is enabled the gratuity is a fixed 300, which also selects the
                // longer approved phase in onPaymentSuccess.
                if (tippingConfiguration?.isTippingEnabled() == true) {
                    onPaymentSuccess(gratuityAmount = 300)
                } else {
                    onPaymentSuccess()
                }
            }
            DevModeCardPaymentCases.CancelledByCustomer -> {
                onPaymentError(DevModeTransactionResult().mockTransactionFailureReasonCancelledByCustomer(context))
            }
            DevModeCardPaymentCases.TechnicalError -> {
                onPaymentError(DevModeTransactionResult().mockTransactionFailureReasonReaderDisconnected(context))
            }
            else -> { }
        }
    }

    private fun onPaymentSuccess(gratuityAmount: Long? = null) {
        viewModelScope.launch {
            state.postValue(DevModeCardPaymentState.Loading)
            delay(LOADING_DELAY_MILLIS)
            state.postValue(DevModeCardPaymentState.Approved(gratuityAmount))

            // Example: with a gratuity of 300, Completed arrives 600 + 3000 = 3600 ms after the
            // click; without one, 600 + 1000 = 1600 ms.
            val approveDelay = if (gratuityAmount != null) {
                APPROVE_DELAY_WITH_GRATUITY_MILLIS
            } else {
                APPROVE_DELAY_MILLIS
            }
            delay(approveDelay)

            val result = DevModeTransactionResult()
            val payload = result.mockSuccessTransactionResult(reference.orEmpty(), amount, gratuityAmount)
            state.postValue(DevModeCardPaymentState.Completed(payload))
        }
    }

    private fun onPaymentError(reason: TransactionFailureReason) {
        val execute = { state.postValue(DevModeCardPaymentState.Failed(reason)) }
        // Amount-limit failures post Failed at once; every other reason shows Loading for
        // LOADING_DELAY_MILLIS first.
        when (reason) {
            is TransactionFailureReason.AboveMaximum, is TransactionFailureReason.BelowMinimum -> {
                execute()
            }
            else -> {
                runAfterLoading(execute)
            }
        }
    }

    private fun runAfterLoading(execute: () -> Unit) {
        // Loading is posted before the coroutine starts, so it is already queued when the delayed
        // Failed arrives.
        state.postValue(DevModeCardPaymentState.Loading)
        viewModelScope.launch {
            delay(LOADING_DELAY_MILLIS)
            execute()
        }
    }

    companion object {
        private const val LOADING_DELAY_MILLIS = 600L
        private const val APPROVE_DELAY_MILLIS = 1_000L
        private const val APPROVE_DELAY_WITH_GRATUITY_MILLIS = 3_000L
    }

    class Factory(
        private val reference: String?,
        private val amount: Long,
        private val tippingConfiguration: InternalTippingConfiguration?
    ) : ViewModelProvider.Factory {
        /**
         * The view model is built from the factory's arguments whatever modelClass is requested,
         * so the cast holds only for DevModeCardPaymentViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DevModeCardPaymentViewModel(
                reference,
                amount,
                tippingConfiguration
            ) as T
        }
    }
}
