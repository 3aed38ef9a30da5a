/*
 * Simulates QRC payment outcomes locally. State starts at Initial, and onStart moves it to
 * Selection. A clicked case then posts Loading and, 600 ms later, either Completed with a mock
 * payment or Failed. Dismiss and back turn a failure into a finished failure with the same reason.
 * Back from any other state posts Invalid. The Factory passes checkout and reference into the
 * constructor, since the view model has no no-argument constructor.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.devmode.DevModeQrcPaymentCases
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeQrcPaymentViewModel(
        val checkout: QrcCheckout,
        val reference: String?
) : ViewModel() {

    class Factory(private val checkout: QrcCheckout, private val reference: String?) : ViewModelProvider.Factory {

        /**
         * Returns this view model whatever modelClass is requested, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) =
                DevModeQrcPaymentViewModel(checkout, reference) as T
    }

    val state: MutableLiveData<DevModeQrcPaymentState> = MutableLiveData(DevModeQrcPaymentState.Initial)

    fun onStart() {
        // Only the first call moves to Selection. A repeated onStart keeps whatever state is
        // current.
        if (state.value !is DevModeQrcPaymentState.Initial) return

        state.value = DevModeQrcPaymentState.Selection
    }

    fun onCaseClicked(case: DevModeQrcPaymentCases) {
        // Any case not listed maps to Unit and leaves state unchanged.
        return when (case) {
            DevModeQrcPaymentCases.SuccessWithPayPal -> onPaymentSuccess(QrcPaymentType.PayPal.toString())
            DevModeQrcPaymentCases.SuccessWithVenmo -> onPaymentSuccess(QrcPaymentType.Venmo.toString())
            DevModeQrcPaymentCases.CancelledByCustomer -> onPaymentError(QrcTransactionFailureReason.CancelledByBuyer)
            DevModeQrcPaymentCases.TechnicalError -> onPaymentError(QrcTransactionFailureReason.TechnicalError)
            else -> Unit
        }
    }

    fun onDismissButtonClicked() {
        val state = state.value

        if (state is DevModeQrcPaymentState.Failed) {
            // Re-posts the same reason with finish true. Any other state makes dismiss a no-op.
            this.state.postValue(DevModeQrcPaymentState.Failed(true, state.reason))
        }
    }

    fun onBackPressed() {
        // Failed becomes a finished failure with the same reason. Every other state, including
        // Loading, Selection and Completed, becomes Invalid.
        when (val state = state.value) {
            is DevModeQrcPaymentState.Failed -> this.state.postValue(DevModeQrcPaymentState.Failed(true, state.reason))
            else -> this.state.postValue(DevModeQrcPaymentState.Invalid)
        }
    }

    private fun onPaymentError(failureReason: QrcTransactionFailureReason) {
        val action = {
            this.state.postValue(DevModeQrcPaymentState.Failed(false, failureReason))
        }

        if (failureReason is QrcTransactionFailureReason.BelowMinimum) {
            // No loading delay for BelowMinimum
            action()
        } else {
            runAfterLoading { action() }
        }
    }

    private fun onPaymentSuccess(paymentMethod: String) {
        val action = {
            val payment = DevModeQrcPaymentResult().mockSuccessQrcPaymentResult(paymentMethod, checkout.amount)
            this.state.postValue(DevModeQrcPaymentState.Completed(payment))
        }

        runAfterLoading(action)
    }

    private fun runAfterLoading(block: () -> Unit) {
        // Loading is queued first, so the host shows the loading screen during the delay before
        // the result is posted.
        state.postValue(DevModeQrcPaymentState.Loading)

        viewModelScope.launch {
            // If the view model is cleared during these 600 ms, viewModelScope cancels the
            // coroutine and block never runs.
            delay(600)
            block.invoke()
        }
    }
}
