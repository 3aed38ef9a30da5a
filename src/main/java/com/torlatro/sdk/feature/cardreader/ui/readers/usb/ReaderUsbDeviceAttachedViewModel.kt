/*
 * Decides, once at construction, whether the attached USB reader can be paired directly, and
 * publishes the result as a state flow that starts at Fetching. The check runs in viewModelScope
 * and stops at the first deciding case. An active transaction together with an active reader
 * fails, and a reader whose serial number is already paired ends as AlreadyPaired. Only the two
 * listed reader models go on to build query parameters.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class ReaderUsbDeviceAttachedViewModel(
    private val readerConnection: ReaderConnection,
    private val getActiveTransaction: () -> Transaction?,
    private val hasActiveReader: suspend () -> Boolean,
    private val getPairedReaders: suspend () -> List<CardReaderInfo>,
) : ViewModel() {

    /**
     * Starts at Fetching and is written exactly once by the coroutine below.
     */
    private val _directPairUriState = MutableStateFlow<DirectPairUriState>(DirectPairUriState.Fetching)
    val directPairUriState: StateFlow<DirectPairUriState> = _directPairUriState

    init {
        setUriInfoState()
    }

    private fun setUriInfoState() {
        viewModelScope.launch {
            val activeTransaction = getActiveTransaction()

            // A transaction with no active reader falls through to the pairing checks. Only the
            // two together end in Failed.
            if (activeTransaction != null) {
                if (hasActiveReader()) {
                    _directPairUriState.value = DirectPairUriState.Failed
                    return@launch
                }
            }

            // This compares the connected reader's serial number with every paired reader's
            // serial. Any match ends the check.
            val alreadyPaired =
                getPairedReaders().any { it.serial == readerConnection.info.serialNumber }

            if (alreadyPaired) {
                _directPairUriState.value = DirectPairUriState.AlreadyPaired
                return@launch
            }

            val model = when (readerConnection.info.readerModel) {
                ReaderModel.DatecsV2 -> "v2"
                ReaderModel.DatecsV3 -> "v3"
                else -> null
            }

            // only Datecs readers can be paired over USB
            if (model == null) {
                _directPairUriState.value = DirectPairUriState.Failed
                return@launch
            }

            // Colors other than White and Black are sent as -1, so an unlisted color produces the
            // pair color=-1.
            val color = when (readerConnection.info.readerColor) {
                ReaderColor.White -> 0
                ReaderColor.Black -> 1
                else -> -1
            }

            val queryParams = mutableListOf(
                "pair-type" to "usb",
                "device" to readerConnection.info.serialNumber,
                "color" to color.toString(),
                "model" to model,
            )

            // bt-address is appended after the four fixed pairs, and only when the reader reports
            // a Bluetooth address.
            readerConnection.info.bluetoothAddress?.let {
                queryParams.add("bt-address" to it)
            }

            // getActiveTransaction is called a second time here, after the suspending checks,
            // instead of reusing activeTransaction.
            _directPairUriState.value = DirectPairUriState.Successful(queryParams, getActiveTransaction())
        }
    }
}
