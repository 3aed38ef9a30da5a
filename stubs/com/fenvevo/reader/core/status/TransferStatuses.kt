package com.fenvevo.reader.core.status

/*
 * Stand-ins for the card-reader core library: the status codes a reader answers a transfer command
 * with. Imported in the tree under shrunk names: status.BackgroundAppReceiver = SecppCommandStatus,
 * status.FailedState = SoloPrinterStatus, status.ReadyState = PrintingStatus. The reader's codes are
 * not known here: only the fallback of each stands, under code -1 (no status read).
 */

enum class SecppCommandStatus(val code: Int) {
    GENERIC_ERROR(-1),
}

enum class SoloPrinterStatus(val code: Int) {
    UNKNOWN(-1),
}

enum class PrintingStatus(val code: Int) {
    UNKNOWN(-1),
}
