/*
 * Drives a Bluetooth reset screen. The init and adapter-state methods rebuild the UI model through
 * the use case and post it to uiState, while resetBluetoothOnDeviceState reports Loading, Success
 * or Error for a phone or tablet reset. A click on Air, Solo or ThreeG posts a navigation event
 * instead. The isResetInProgress flag is set when Loading is posted and cleared on adapter-on or
 * on a failed toggle. Results come back through the adapter-state and toggle-result methods.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenvevo.base.common.util.Event
import com.fenvevo.base.common.util.SingleLiveEvent
import com.fenvevo.base.common.util.ViewState
import com.fenvevo.merchant.reader.helpers.BluetoothHelper
import com.fenvevo.merchant.reader.troubleshooting.model.BtResetOption
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetBtResetOptionUiModelUseCase

import javax.inject.Inject

internal class BtResetOptionViewModel @Inject constructor(
    private val getBtResetOptionUiModelUseCase: GetBtResetOptionUiModelUseCase,
    private val bluetoothHelper: BluetoothHelper,
) : ViewModel() {
    /**
     * Stops a second Loading post while a device reset is still pending.
     */
    private var isResetInProgress: Boolean = false
    private val _uiState: MutableLiveData<BtResetOptionUiState> = MutableLiveData()
    val uiState: LiveData<BtResetOptionUiState> = _uiState

    private val _resetBluetoothOnDeviceState: MutableLiveData<ViewState<Unit>> = MutableLiveData()
    val resetBluetoothOnDeviceState: LiveData<ViewState<Unit>> = _resetBluetoothOnDeviceState

    private val _navigateToReaderResetInstruction = SingleLiveEvent<Event<Unit>>()
    val navigateToReaderResetInstruction: LiveData<Event<Unit>> = _navigateToReaderResetInstruction

    fun init(
        troubleshootedReader: TroubleshootedReader,
        isTablet: Boolean
    ) {
        // Carries the reset flag over from any earlier state, so a repeated init call keeps it; it
        // is false on the first call, when no state exists yet.
        val hasBluetoothOnDeviceBeenReset: Boolean =
            _uiState.value?.btResetOptionUiModel?.hasBluetoothOnDeviceBeenReset ?: false
        // postValue delivers later on the main thread, so a value read right after this call may
        // still be the old one.
        _uiState.postValue(
            BtResetOptionUiState(
                getBtResetOptionUiModelUseCase.invoke(
                    troubleshootedReader.readerType,
                    isTablet,
                    hasBluetoothOnDeviceBeenReset
                )
            )
        )
    }

    fun onBluetoothAdapterStateOff() {
        // Once the adapter is seen off, this turns it back on; the on callback then records the
        // reset.
        bluetoothHelper.enableBluetooth()
    }

    fun onBluetoothAdapterStateOn(
        troubleshootedReader: TroubleshootedReader,
        isTablet: Boolean
    ) {
        // Passing true marks Bluetooth on the device as reset in the rebuilt model, and a later
        // init carries that over.
        val btResetOptionUiModel: BtResetOptionUiModel =
            getBtResetOptionUiModelUseCase.invoke(
                troubleshootedReader.readerType,
                isTablet,
                true
            )
        _uiState.postValue(BtResetOptionUiState(btResetOptionUiModel))
        // Cleared before Success is posted, so a new click can start another reset.
        isResetInProgress = false
        _resetBluetoothOnDeviceState.postValue(ViewState.Success(Unit))
    }

    fun onBtResetOptionClicked(btResetOption: BtResetOption) {
        when(btResetOption) {
            BtResetOption.Air, BtResetOption.Solo, BtResetOption.ThreeG -> {
                // The posted value is null; the emission alone is the signal.
                _navigateToReaderResetInstruction.postValue(null)
            }
            is BtResetOption.Phone, is BtResetOption.Tablet -> {
                // Clicks that arrive while a reset is pending are ignored.
                if (!isResetInProgress) {
                    isResetInProgress = true
                    _resetBluetoothOnDeviceState.postValue(ViewState.Loading<Unit>(Unit))
                }
            }
            else -> {}
        }
    }

    fun onToggleBluetoothResult(
        isSuccessful: Boolean,
        troubleshootedReader: TroubleshootedReader,
        isTablet: Boolean
    ) {
        // A successful toggle is left to the adapter-state callbacks, which post Success.
        if (!isSuccessful) {
            // Passing false shows the option as not yet reset.
            val btResetOptionUiModel: BtResetOptionUiModel =
                getBtResetOptionUiModelUseCase.invoke(
                    troubleshootedReader.readerType,
                    isTablet,
                    false
                )
            _uiState.postValue(BtResetOptionUiState(btResetOptionUiModel))
            isResetInProgress = false
            _resetBluetoothOnDeviceState.postValue(ViewState.Error<Unit>("Error toggling bluetooth", Unit))
        }
    }

    /**
     * Returns a new instance whatever class is requested, so callers must ask for
     * BtResetOptionViewModel.
     */
    class Factory(
        private val getBtResetOptionUiModelUseCase: GetBtResetOptionUiModelUseCase,
        private val bluetoothHelper: BluetoothHelper,
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BtResetOptionViewModel(
                getBtResetOptionUiModelUseCase,
                bluetoothHelper
            ) as T
        }
    }
}
