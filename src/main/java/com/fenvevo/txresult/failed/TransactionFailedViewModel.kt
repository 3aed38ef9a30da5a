/*
 * Turns a dismiss tap on the failed screen into a TxFailedScreenDismissedEvent sent through
 * TxResultApi; the nested factory gets the api injected and hands it to each view model.
 */
package com.fenvevo.txresult.failed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenvevo.txresult.api.TxResultApi
import com.fenvevo.txresult.api.TxResultScreenEvent
import javax.inject.Inject
import kotlinx.coroutines.launch

class TransactionFailedViewModel(
    private val txResultApi: TxResultApi
) : ViewModel() {

    /**
     * Returns the launched Job; clearing the view model cancels a send still in progress.
     */
    fun dismiss() = viewModelScope.launch {
        txResultApi.sendEvent(TxResultScreenEvent.TxFailedScreenDismissedEvent)
    }

    class TransactionFailedViewModelFactory @Inject constructor(
        private val txResultApi: TxResultApi
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds this type.
            return TransactionFailedViewModel(txResultApi) as T
        }
    }
}
