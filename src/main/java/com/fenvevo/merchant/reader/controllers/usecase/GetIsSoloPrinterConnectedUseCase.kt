/*
 * Reports whether the printer on a SOLO card reader is connected, as a SoloPrinterResult. invoke
 * first rejects any setup other than a saved SOLO reader over Bluetooth Smart. It then wakes the
 * reader under one mutex, takes the core's current device as a PinPlusReaderDevice, and waits for
 * that device's listener callback under a second mutex. The whole wait is capped at
 * SOLO_PRINTER_TIMEOUT, and each exit maps either to a fixed Failure state or to the device's own
 * result.
 */
package com.fenvevo.merchant.reader.controllers.usecase

import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.helpers.BluetoothHelper
import com.fenvevo.merchant.reader.helpers.CardReaderHelper
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.reader.core.Devices.PinPlusReaderDevice
import com.fenvevo.reader.core.model.ConnectionMode
import com.fenvevo.reader.core.printer.SoloPrinterListener
import logging.Logger
import com.fenvevo.reader.core.printer.DisconnectedState
import com.fenvevo.reader.core.printer.SoloPrinterResult
import javax.inject.Inject
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class GetIsSoloPrinterConnectedUseCase @Inject constructor(
    private val readerCoreManager: ReaderCoreManager,
    private val readerPreferencesManager: ReaderPreferencesManager,
    private val cardReaderHelper: CardReaderHelper,
    private val bluetoothHelper: BluetoothHelper,
    private val wakeupCardReaderUseCase: WakeupCardReaderUseCase,
) {

    /**
     * These Failure values are built once per instance and returned by invoke at each matching
     * early exit.
     */
    private val incompatibleCardReaderSetup = SoloPrinterResult.Failure(
        state = DisconnectedState.INCOMPATIBLE_CARD_READER_SETUP
    )
    private val cardReaderUnavailable = SoloPrinterResult.Failure(
        state = DisconnectedState.CARD_READER_UNAVAILABLE
    )
    private val timeoutError = SoloPrinterResult.Failure(
        state = DisconnectedState.TIMEOUT_ERROR
    )

    /**
     * Serializes concurrent wakeups, so overlapping invoke calls run wakeupCardReaderUseCase one
     * at a time.
     */
    private val lockForWaking = Mutex()
    /**
     * Lets only one call at a time install a listener on the device and wait for it.
     */
    private val connectionCheckLock = Mutex()

    private fun isSoloOverBluetooth(): Boolean {
        // all conditions are evaluated before they are combined
        val hasSavedReaderType = readerPreferencesManager.getSavedReaderType() != null
        val isSolo = readerPreferencesManager.getSavedReaderType() == Reader.Type.SOLO
        val bluetoothEnabled = bluetoothHelper.isBluetoothEnabled()
        val isBluetoothSmart = cardReaderHelper.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART
        // True only when all four hold; for example, a saved SOLO with Bluetooth on but a
        // different connection mode gives false.
        return hasSavedReaderType
            && isSolo
            && bluetoothEnabled
            && isBluetoothSmart
    }

    private suspend fun isSoloPrinterConnected(
        device: PinPlusReaderDevice
    ): SoloPrinterResult {
        // Suspends until the device reports through the listener installed below, and the first
        // result resumes the caller. A cancellation, such as the timeout in invoke, disconnects
        // the device.
        return suspendCancellableCoroutine { continuation ->
            device.setSoloPrinterListener(object : SoloPrinterListener {
                override fun onSoloPrinterResult(soloPrinterResult: SoloPrinterResult) {
                    // The listener may be called more than once, but a continuation can be resumed
                    // only once, so later results are logged and dropped.
                    if (!continuation.isCompleted) {
                        continuation.resume(soloPrinterResult) {
                            // disconnect if coroutine got cancelled
                            device.disconnect()
                        }
                    } else {
                        Logger.warn(
                            "isSoloPrinterConnected() continuation" +
                                " already completed ... ignoring second result"
                        )
                    }
                }
            })

            // when coroutine gets cancelled => also disconnect device
            continuation.invokeOnCancellation {
                device.disconnect()
            }
        }
    }

    suspend operator fun invoke(): SoloPrinterResult {
        // 0. early return unless a SOLO is used over bluetooth
        if (!isSoloOverBluetooth()) return incompatibleCardReaderSetup

        // 1. wake up card reader (if asleep)
        // or ensure card reader is connected (or is still connecting ...)
        val cardReaderIsConnected = readerCoreManager.isCardReaderConnected()
        // False only when the core reports a connected reader but the device is null or reports
        // itself not connected; in that case the wakeup is skipped.
        val shouldCheckDeviceState = !cardReaderIsConnected
            || readerCoreManager.getDevice()?.isConnected() == true
        if (shouldCheckDeviceState) {
            val wakeupResult = lockForWaking.withLock {
                wakeupCardReaderUseCase()
            }
            if (wakeupResult.isFailure) return cardReaderUnavailable
        }

        // 2. cast to PinPlusReaderDevice so we can listen for
        // a SoloPrinterResult
        val device = readerCoreManager
            .getDevice() as? PinPlusReaderDevice ?: return cardReaderUnavailable

        // 3. finally ask the device for the printer state,
        // giving up after the timeout
        val result = withTimeoutOrNull(SOLO_PRINTER_TIMEOUT) {
            // The lock is taken inside the timeout, so time spent waiting behind another check
            // counts toward the limit.
            connectionCheckLock.withLock {
                isSoloPrinterConnected(device)
            }
        }

        // Null means the timeout ran out before any result arrived, including any time spent
        // waiting for the lock.
        return result ?: timeoutError
    }

    private companion object {
        /**
         * 20 * 1000 gives 20000 ms, that is 20 seconds, since withTimeoutOrNull reads a Long as
         * milliseconds.
         */
        @Deprecated("Deprecated")
        private const val SOLO_PRINTER_TIMEOUT = 20 * 1000L
    }
}
