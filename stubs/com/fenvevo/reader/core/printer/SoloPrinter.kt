package com.fenvevo.reader.core.printer

/*
 * Stand-ins for the card-reader core library (not in this repository, served by no registry): the
 * printer that a Solo reader carries. Imported in the tree under shrunk names: printer.SoloPrinterResult
 * and soloprinter.SoloPrinterResult, printer.DisconnectedState, soloprinter.SoloPrinterError,
 * listener.SoloPrinterListener.
 */

/** Why the printer can't be reached. */
enum class DisconnectedState {
    INCOMPATIBLE_CARD_READER_SETUP,
    CARD_READER_UNAVAILABLE,
    TIMEOUT_ERROR,
}

/** Why a printer request was refused before it reached the reader. */
enum class SoloPrinterError {
    SOLO_PRINTER_FEATURE_DISABLED,
}

/** The answer to a printer request: done, or why not. */
sealed class SoloPrinterResult {
    object Success : SoloPrinterResult()

    data class Failure(
        val state: DisconnectedState? = null,
        val error: SoloPrinterError? = null,
    ) : SoloPrinterResult()
}

/** Hears the reader's answer to a printer request. */
fun interface SoloPrinterListener {
    fun onSoloPrinterResult(soloPrinterResult: SoloPrinterResult)
}
