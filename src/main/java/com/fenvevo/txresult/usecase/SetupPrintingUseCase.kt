/*
 * Produces a flow of print-setup states for a transaction. The flow first hides the print button,
 * then checks whether printing is set up. If automatic printing is on, it prints the receipt and
 * relays each print state. Last, it checks for a connected solo printer. All of this runs on the
 * default dispatcher.
 */
package com.fenvevo.txresult.usecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.print.contract.ReceiptPrintingHelperApi
import com.fenvevo.txresult.api.model.TransactionMetaData

import javax.inject.Inject

class SetupPrintingUseCase @Inject constructor(
    private val printerApi: ReceiptPrintingHelperApi,
    private val printReceiptUseCase: PrintReceiptUseCase,
    private val coroutinesDispatcherProvider: CoroutinesDispatcherProvider,
) {
    /**
     * This runs only after any automatic printing has finished. If no solo printer is connected,
     * nothing is emitted and the last earlier state stays current.
     */
    private suspend fun FlowCollector<SetupPrintState>.checkForNewSoloPrinter() {
        if (printerApi.isSoloPrinterConnected()) {
            emit(SetupPrintState(printButtonVisible = true))
        }
    }

    private suspend fun FlowCollector<SetupPrintState>.checkPrintingStateAndAutoPrintIfAvailable(
        transactionMetaData: TransactionMetaData
    ) {
        // The button shows when the printing feature is on and either receipt printing is
        // configured or a fiscal printer is installed. For example, feature on, not configured,
        // fiscal installed gives true.
        val printButtonVisible = isPrintingEnabledAndConfigured() || isFiscalPrinterAvailable()

        emit(SetupPrintState(printButtonVisible = printButtonVisible))

        // Because of short-circuiting, the auto-printing setting is only read when the button is
        // visible.
        val automaticPrintingEnabled =
            printButtonVisible && printerApi.isAutoPrintingEnabled()

        // Message is built but not written anywhere
        "Printing enabled: $printButtonVisible, automatic printing enabled: $automaticPrintingEnabled"

        if (automaticPrintingEnabled) {
            println("Printing receipt automatically")

            // The collect call suspends until the print flow completes. Each print state is
            // re-emitted with the button forced visible.
            printReceiptUseCase.invoke(transactionMetaData)
                .collect {
                    println("Transforming print state $it")
                    emit(SetupPrintState(
                        printButtonVisible = true,
                        printState = it,
                    ))
                }
        }
    }

    private fun isFiscalPrinterAvailable(): Boolean =
        printerApi.isPrintingFeatureEnabled() && printerApi.isFiscalPrinterInstalled()

    private fun isPrintingEnabledAndConfigured(): Boolean =
        printerApi.isPrintingFeatureEnabled() && printerApi.isReceiptPrintingConfigured()

    operator fun invoke(transactionMetaData: TransactionMetaData): Flow<SetupPrintState> = flow {
        // This first state gives collectors a known hidden starting point before any printer check
        // runs.
        emit(SetupPrintState(printButtonVisible = false))

        checkPrintingStateAndAutoPrintIfAvailable(transactionMetaData)

        checkForNewSoloPrinter()
    }.flowOn(coroutinesDispatcherProvider.default)

    data class SetupPrintState(
        val printButtonVisible: Boolean = false,
        val printState: PrintReceiptUseCase.PrintState = PrintReceiptUseCase.PrintState(),
    )
}
