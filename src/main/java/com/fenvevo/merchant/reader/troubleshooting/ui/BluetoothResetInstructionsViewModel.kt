/*
 * Builds the Bluetooth reset instructions screen state and the support-page link. init turns a
 * troubleshooted reader into a ViewState and posts it to uiState: Success with the instruction
 * model and marketing name, or Error when no model is found. onSupportClicked posts the support
 * URL wrapped in an Event. Factory builds the class from the same three use cases.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenvevo.base.common.util.Event
import com.fenvevo.base.common.util.ViewState
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothResetInstructionsUiModelUseCase
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase

import javax.inject.Inject

class BluetoothResetInstructionsViewModel @Inject constructor(
    private val getBluetoothResetInstructionsUiModelUseCase: GetBluetoothResetInstructionsUiModelUseCase,
    private val getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase,
    private val getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase,
) : ViewModel() {

    /**
     * Only onSupportClicked writes this; the view reads it through openSupportPageEvent.
     */
    private val _openSupportPageEvent = MutableLiveData<Event<String>>()
    val openSupportPageEvent: LiveData<Event<String>> = _openSupportPageEvent

    private val _uiState = MutableLiveData<ViewState<BluetoothResetInstructionsUiState>>()
    val uiState: LiveData<ViewState<BluetoothResetInstructionsUiState>> = _uiState

    /**
     * uiState stays empty until this runs; postValue lets it be called off the main thread, with
     * observers notified later.
     */
    fun init(troubleshootedReader: TroubleshootedReader) {
        // The marketing name, looked up by readerType, is fetched only when the use case returns a
        // model.
        val uiState = getBluetoothResetInstructionsUiModelUseCase(troubleshootedReader)
            ?.let {
                ViewState.Success(
                    BluetoothResetInstructionsUiState(
                        bluetoothResetInstructionsUiModel = it,
                        readerMarketingName = getReaderMarketingNameUseCase(troubleshootedReader.readerType),
                    ),
                )
            }
            ?: ViewState.Error("", null)
        _uiState.postValue(uiState)
    }

    fun onSupportClicked() {
        val supportPageRelativeUrl = "/352FZ2npYNpAVMzJLxFZnE-firmware-update"
        _openSupportPageEvent.postValue(
            Event(
                "${getBaseSupportUrlByCountryUseCase()}" + supportPageRelativeUrl,
            ),
        )
    }

    class Factory(
        private val getBluetoothResetInstructionsUiModelUseCase: GetBluetoothResetInstructionsUiModelUseCase,
        private val getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase,
        private val getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase,
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and casts the new instance to T, hence the suppression.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BluetoothResetInstructionsViewModel(
                getBluetoothResetInstructionsUiModelUseCase,
                getReaderMarketingNameUseCase,
                getBaseSupportUrlByCountryUseCase,
            ) as T
        }
    }
}
