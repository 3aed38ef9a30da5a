/*
 * Twelve constants: six carry the SoloPrinter prefix, and the others name connection, hardware or
 * Bluetooth states, plus Unknown.
 */
package com.fenvevo.print.contract.model

/**
 * Why a receipt could not be printed.
 */
enum class FailureReason {
    SoloPrinterOffline,
    SoloPrinterFirmwareOutdated,
    SoloPrinterNotConnectedToSolo,
    SoloPrinterCommunicationIssues,
    SoloPrinterFailedToPrint,
    SoloPrinterReceiptDownloadFailed,
    Offline,
    CashDrawerNotSupported,
    CoverOpen,
    PaperEmpty,
    BluetoothDisabled,
    Unknown,
}
