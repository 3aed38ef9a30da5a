package com.fenvevo.merchant.reader.controllers

import com.fenvevo.reader.core.printer.SoloPrinterResult

/**
 * Contract for communication with Solo Printer.
 */
interface SoloPrinterControllerApi {
    /**
     * @return a [SoloPrinterResult] telling whether the Solo printer is connected.
     * @return a [SoloPrinterResult.Failure] in case of an error.
     */
    suspend fun isSoloPrinterConnected(): SoloPrinterResult

    /**
     * Tries to print the given [receiptData].
     *
     * @return the [SoloPrinterResult] of the operation.
     * @return a [SoloPrinterResult.Failure] in case of an error.
     */
    suspend fun printWithSoloPrinter(receiptData: ByteArray): SoloPrinterResult
}
