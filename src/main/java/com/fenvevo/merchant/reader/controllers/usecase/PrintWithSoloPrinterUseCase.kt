/*
 * Checks the printer connection, then hands the bytes to the current reader device and suspends
 * until the printer's result arrives, giving up after a timeout.
 */
package com.fenvevo.merchant.reader.controllers.usecase

import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.reader.core.Devices.PinPlusReaderDevice
import com.fenvevo.reader.core.printer.DisconnectedState
import com.fenvevo.reader.core.printer.SoloPrinterListener
import com.fenvevo.reader.core.printer.SoloPrinterResult
import javax.inject.Inject
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Prints receipt bytes on the printer of the connected Solo, once the printer is there.
 */
class PrintWithSoloPrinterUseCase @Inject constructor(
    private val readerCoreManager: ReaderCoreManager,
    private val getIsSoloPrinterConnectedUseCase: GetIsSoloPrinterConnectedUseCase,
) {
    suspend operator fun invoke(receiptData: ByteArray): SoloPrinterResult {
        val connection = getIsSoloPrinterConnectedUseCase()
        // A failed check is returned as it is, before the reader device is looked at.
        if (connection is SoloPrinterResult.Failure) return connection
        // A missing device, or one that is not a PinPlusReaderDevice, fails with
        // CARD_READER_UNAVAILABLE.
        val device = readerCoreManager.getDevice() as? PinPlusReaderDevice
            ?: return SoloPrinterResult.Failure(state = DisconnectedState.CARD_READER_UNAVAILABLE)
        // withTimeoutOrNull cancels the wait and gives null once the timeout passes, and that null
        // is mapped to TIMEOUT_ERROR below.
        return withTimeoutOrNull(PRINT_TIMEOUT) {
            // The isActive check drops a result that arrives after the timeout cancelled the wait,
            // or a second result, since resuming twice would throw.
            suspendCancellableCoroutine { continuation ->
                device.printWithSoloPrinter(
                    receiptData,
                    SoloPrinterListener { result -> if (continuation.isActive) continuation.resume(result) { } },
                )
            }
        } ?: SoloPrinterResult.Failure(state = DisconnectedState.TIMEOUT_ERROR)
    }

    private companion object {
        /**
         * 30 * 1000 ms is 30 seconds.
         */
        const val PRINT_TIMEOUT = 30 * 1000L
    }
}
