/*
 * Decodes a reader's reply to a transfer command into typed statuses as soon as the object is
 * constructed. The init block strips a fixed header, reads a two-byte command status from the
 * start of the payload and a two-byte endpoint status from payload offsets 4 to 5, then maps each
 * integer onto an enum by its code. Which endpoint enum is filled depends on the action: payments
 * set the solo printer status, print jobs set the printing status, and the other one stays null.
 * Unknown codes are logged and replaced by a fallback value instead of failing.
 */
package com.fenvevo.reader.core.pinplus.model

import com.fenvevo.reader.core.model.ReaderResponse
import com.fenvevo.reader.core.command.TransferCommand
import com.fenvevo.reader.core.status.PrintingStatus
import com.fenvevo.reader.core.status.SecppCommandStatus
import com.fenvevo.reader.core.status.SoloPrinterStatus
import com.fenvevo.reader.core.util.HexUtils
import javax.inject.Inject
import logging.Logger

internal class TransferCommandResponse @Inject constructor(
    private val action: TransferCommand.Action,
    readerResponse: ReaderResponse,
) {

    /**
     * Assigned in init whenever parsing gets past the payload extraction, so it is initialized by
     * the time construction returns.
     */
    lateinit var secppCommandStatus: SecppCommandStatus
        private set

    var soloPrinterStatus: SoloPrinterStatus? = null
        private set

    var printingStatus: PrintingStatus? = null
        private set

    // Number of leading bytes skipped before the payload; must be set up before init runs
    private val headerLength: Int by lazy { 5 }

    init {
        processMessage(readerResponse.bytes)
    }

    private fun processMessage(message: ByteArray) {
        HexUtils.bytesToHex(message, false)

        // The payload needs at least two bytes for the status code; a 6-byte message leaves a
        // 1-byte payload, which copyOfRange rejects with an exception.
        val payload = message.extractPayload()
        secppCommandStatus = payload.parseStatusCode().findCommandStatus()

        val statusCode = payload.parseEndpointStatus()
        when (action) {
            is TransferCommand.Action.Payment -> {
                soloPrinterStatus = statusCode.findSoloPrinterStatus()
            }
            is TransferCommand.Action.Print -> {
                printingStatus = statusCode.findPrintingStatus()
            }
        }
    }

    private fun ByteArray.extractPayload(): ByteArray {
        return copyOfRange(headerLength, size)
    }

    private fun ByteArray.parseStatusCode(): Int {
        return HexUtils.bytesToInt(copyOfRange(0, 2))
    }

    private fun ByteArray.parseEndpointStatus(): Int {
        // Example: an 11-byte message leaves a 6-byte payload, enough for offsets 4 and 5; a
        // 10-byte message gets -1 here, which the enum lookups then log and map to their fallback
        // unless an enum entry has that code.
        if (size < 6) {
            Logger.warn("Message too short to parse endpoint status. Returning -1.")
            return -1
        }

        return HexUtils.bytesToInt(copyOfRange(4, 6))
    }

    private fun Int.findCommandStatus(): SecppCommandStatus {
        val result =
            SecppCommandStatus.values().find { status -> status.code == this@findCommandStatus }

        if (result == null) {
            Logger.warn(
                "Unable to retrieve transfer command status code [ ${this.formatStatusCode()} ]. Falling back to ${SecppCommandStatus.GENERIC_ERROR}",
            )
        }

        return result ?: SecppCommandStatus.GENERIC_ERROR
    }

    private fun Int.findSoloPrinterStatus(): SoloPrinterStatus {
        val result =
            SoloPrinterStatus.values().find { failedState -> failedState.code == this@findSoloPrinterStatus }

        if (result == null) {
            Logger.warn(
                "Unable to retrieve solo printer status code [ ${this.formatStatusCode()} ]. Falling back to ${SoloPrinterStatus.UNKNOWN}",
            )
        }

        return result ?: SoloPrinterStatus.UNKNOWN
    }

    private fun Int.findPrintingStatus(): PrintingStatus {
        val result: PrintingStatus? =
            PrintingStatus.values().find { readyState -> readyState.code == this@findPrintingStatus }

        if (result == null) {
            Logger.warn(
                "Unable to retrieve printing status code [ ${this.formatStatusCode()} ]. Falling back to ${PrintingStatus.UNKNOWN}",
            )
        }

        return result ?: PrintingStatus.UNKNOWN
    }

    private fun Int.formatStatusCode(): String {
        // Negative values are printed in decimal so the -1 sentinel from parseEndpointStatus
        // appears as "-1" rather than going through the hex formatter.
        return if (this < 0) this.toString() else HexUtils.intToHexString(this)
    }

    private companion object
}
