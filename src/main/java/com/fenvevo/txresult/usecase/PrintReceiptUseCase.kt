/*
 * Turns a request to print a finished transaction's receipt into a cold Flow of PrintState values,
 * run on the default dispatcher through flowOn. invoke first emits an in-progress state. It then
 * tries the fiscal printer, checks Bluetooth permission, tries the solo printer and falls back to
 * the regular image printer, and the first step that handles the request ends the flow. Each
 * printing step starts a job through printerApi and then suspends in awaitPrintingResult, which
 * turns the first result event from the event bus into a final state. A collector therefore sees
 * one in-progress state followed by one outcome state.
 */
package com.fenvevo.txresult.usecase

import logging.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import android.content.Context
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.base.common.permission.PermissionUtils
import com.fenvevo.print.contract.ReceiptPrintingHelperApi
import com.fenvevo.print.contract.event.ReceiptImageDownloadFailedEvent
import com.fenvevo.print.contract.event.ReceiptPrintingFailedEvent
import com.fenvevo.print.contract.event.ReceiptPrintingSucceededEvent
import com.fenvevo.print.contract.model.FailureReason
import com.fenvevo.print.contract.model.FiscalPrinterReceiptType
import com.fenvevo.txresult.api.model.TransactionMetaData
import javax.inject.Inject

class PrintReceiptUseCase @Inject constructor(
    private val applicationContext: Context,
    private val printerApi: ReceiptPrintingHelperApi,
    private val permissionUtils: PermissionUtils,
    private val eventBusWrapper: EventBusWrapper,
    private val coroutinesDispatcherProvider: CoroutinesDispatcherProvider
) {

    companion object {
        /**
         * How long awaitPrintingResult waits for any of the three result events before reporting
         * PrintingTimedOut.
         */
        private const val RESULT_TIMEOUT_MILLIS = 10000L
    }

    private suspend fun awaitPrintingResult(): PrintState {
        val result = eventBusWrapper.waitForOneOffEventsWithTimeout(
            RESULT_TIMEOUT_MILLIS,
            ReceiptPrintingSucceededEvent::class.java,
            ReceiptPrintingFailedEvent::class.java,
            ReceiptImageDownloadFailedEvent::class.java
        )

        // A null result stands for no matching event within the timeout. Success yields the
        // default PrintState, with currentlyPrinting false and no error. Any other event type
        // falls to else and is reported as a failure with an Unknown reason.
        return when (result) {
            is ReceiptPrintingSucceededEvent -> PrintState()
            is ReceiptPrintingFailedEvent -> PrintState(
                printerError = PrinterError.PrintJobFailed(result.reason)
            )
            is ReceiptImageDownloadFailedEvent -> PrintState(
                printerError = PrinterError.ReceiptDownloadFailed
            )
            null -> PrintState(
                printerError = PrinterError.PrintingTimedOut
            )
            else -> PrintState(
                printerError = PrinterError.PrintJobFailed(FailureReason.Unknown)
            )
        }
    }

    /**
     * Prefer transaction code over transaction id.
     */
    private fun determineUsableTransactionIdentifier(transactionMetaData: TransactionMetaData) =
        transactionMetaData.transactionCode ?: run {
            // The transaction id is used only when the code is null, and a warning is logged. The
            // function returns null only when both are null.
            Logger.w("Transaction code is null, attempting to use transaction id instead")
            transactionMetaData.transactionId ?: run {
                Logger.e("Transaction id is null, unable to print receipt!")
                // This null becomes the value of the outer run, so the whole expression is null
                // and the caller must handle it.
                return@run null
            }
        }

    /**
     * Returns true when a fiscal printer is installed and the job's outcome has been emitted.
     * Returns false so that invoke moves on to the next option.
     */
    private suspend fun FlowCollector<PrintState>.printingWithFiscalPrinter(
        transactionMetaData: TransactionMetaData
    ): Boolean {
        return if (printerApi.isFiscalPrinterInstalled()) {
            printerApi.printWithFiscalPrinter(
                applicationContext,
                transactionMetaData.transactionCode ?: transactionMetaData.transactionId,
                null,
                receiptType = FiscalPrinterReceiptType.SALE
            )

            emit(awaitPrintingResult())
            true
        } else {
            false
        }
    }

    /**
     * Has no availability check and always emits an outcome, which is why invoke uses it as the
     * final fallback.
     */
    private suspend fun FlowCollector<PrintState>.printingWithRegularPrinter(
        transactionMetaData: TransactionMetaData
    ) {
        printerApi.printReceiptForTxSuccess(
            applicationContext,
            transactionMetaData.transactionReceiptUrls
        )
        emit(awaitPrintingResult())
    }

    private suspend fun FlowCollector<PrintState>.printingWithSoloPrinter(
        transactionMetaData: TransactionMetaData
    ): Boolean {
        return if (printerApi.isSoloPrinterConfiguredPrinter()) {
            val transactionIdentifier =
                determineUsableTransactionIdentifier(transactionMetaData) ?: run {
                    emit(
                        PrintState(
                            printerError = PrinterError.InsufficientTransactionData
                        )
                    )
                    // A non-local return from the inlined run. It makes printingWithSoloPrinter
                    // report the request as handled, so invoke stops after the
                    // InsufficientTransactionData state and nothing is sent to the printer.
                    return true
                }

            printerApi.printWithSoloPrinter(
                transactionIdentifier
            )
            emit(awaitPrintingResult())
            true
        } else {
            false
        }
    }

    /**
     * Emitting RequiresPermission and returning true ends the flow. Because invoke calls this
     * after the fiscal step, fiscal printing proceeds without this permission check.
     */
    private suspend fun FlowCollector<PrintState>.shouldRequestBluetoothPermission(): Boolean {
        return if (permissionUtils.hasBluetoothPermissions(applicationContext)) {
            false
        } else {
            emit(
                PrintState(
                    printerError = PrinterError.RequiresPermission
                )
            )
            true
        }
    }

    /**
     * currentlyPrinting is true only in the first state that invoke emits. Every outcome state
     * leaves it false and reports a failure through printerError.
     */
    data class PrintState(
        val currentlyPrinting: Boolean = false,
        val printerError: PrinterError? = null
    )

    sealed class PrinterError {

        object RequiresPermission : PrinterError()

        object ReceiptDownloadFailed : PrinterError()

        object PrintingTimedOut : PrinterError()

        object InsufficientTransactionData : PrinterError()

        /**
         * equals and hashCode depend only on reason, so two PrintJobFailed instances with the same
         * reason compare equal, just as the object subclasses do.
         */
        class PrintJobFailed(val reason: FailureReason) : PrinterError() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as PrintJobFailed

                if (reason != other.reason) return false

                return true
            }

            override fun hashCode(): Int {
                return reason.hashCode()
            }
        }
    }

    /**
     * Each collection re-runs the whole sequence, including the permission check and a new print
     * job.
     */
    operator fun invoke(transactionMetaData: TransactionMetaData): Flow<PrintState> {
        return flow {
            emit(PrintState(currentlyPrinting = true))
            // Giving precedence to printing fiscal receipts
            if (printingWithFiscalPrinter(transactionMetaData)) return@flow
            // missing permissions, early return flow
            if (shouldRequestBluetoothPermission()) return@flow

            // Continuing with more specific scenarios
            if (printingWithSoloPrinter(transactionMetaData)) return@flow

            // Falling back to default image printer
            printingWithRegularPrinter(transactionMetaData)
        }.flowOn(coroutinesDispatcherProvider.default)
    }
}
