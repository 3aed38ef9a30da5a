/*
 * Loads Bluetooth setup instructions for a troubleshot reader and publishes them as a view state,
 * or as an error when none can be built. It also turns support clicks into an Event that carries a
 * support URL. Nothing is in uiState until init runs. Both LiveData are set with postValue, so
 * observers get each value later on the main thread, not during the call. The nested Factory
 * builds the view model from the same two use cases it is given.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.util.Event
import com.fenvevo.base.common.util.ViewState
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBluetoothSetupInstructionsUiModelUseCase
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase
import javax.inject.Inject

internal class BluetoothSetupInstructionsViewModel @Inject constructor(
    private val getBluetoothSetupInstructionsUiModelUseCase: GetBluetoothSetupInstructionsUiModelUseCase,
    private val getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase,
) : ViewModel() {

    /**
     * Each support click posts a new Event that wraps the full support URL.
     */
    private val _openSupportPageEvent: MutableLiveData<Event<String>> = MutableLiveData()
    val openSupportPageEvent: LiveData<Event<String>> = _openSupportPageEvent

    private val _uiState: MutableLiveData<ViewState<BluetoothSetupInstructionsUiState>> =
        MutableLiveData()
    val uiState: LiveData<ViewState<BluetoothSetupInstructionsUiState>> = _uiState

    /**
     * Asks the use case for a ui model for this reader. A null result becomes ViewState.Error with
     * no throwable; any other result is wrapped in a BluetoothSetupInstructionsUiState and posted
     * as Success.
     */
    fun init(troubleshootedReader: TroubleshootedReader) {
        val uiModel = getBluetoothSetupInstructionsUiModelUseCase.invoke(troubleshootedReader)

        if (uiModel == null) {
            val errorMessage = ""
            troubleshootedReader.readerType.toString()
            _uiState.postValue(ViewState.Error(errorMessage, null))
            return
        }

        val uiState = BluetoothSetupInstructionsUiState(
            bluetoothSetupInstructionsUiModel = uiModel
        )
        _uiState.postValue(ViewState.Success(uiState))
    }

    fun onSupportClicked() {
        val baseSupportUrl = getBaseSupportUrlByCountryUseCase()
        // The URL is the country-specific base, then a slash, then SUPPORT_PAGE. For example, a
        // base B gives "B/" followed by the page slug.
        val uri = "$baseSupportUrl/$SUPPORT_PAGE"
        _openSupportPageEvent.postValue(Event(uri))
    }

    internal class Factory constructor(
        private val getBluetoothSetupInstructionsUiModelUseCase: GetBluetoothSetupInstructionsUiModelUseCase,
        private val getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and this view model is always returned, cast unchecked to T, so
         * callers should only request BluetoothSetupInstructionsViewModel from this factory.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BluetoothSetupInstructionsViewModel(
                getBluetoothSetupInstructionsUiModelUseCase = getBluetoothSetupInstructionsUiModelUseCase,
                getBaseSupportUrlByCountryUseCase = getBaseSupportUrlByCountryUseCase
            ) as T
        }
    }

    companion object {
        private const val SUPPORT_PAGE = "352FZ2npYNpAVMzJLxFZnE-firmware-update"
    }
}
