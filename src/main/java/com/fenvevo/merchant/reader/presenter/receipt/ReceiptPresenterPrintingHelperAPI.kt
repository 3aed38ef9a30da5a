/*
 * Declares the printing side of the receipt screen: state flags the presenter reads, setup and
 * detach hooks, caching the receipt from an activity, printing on a Solo or fiscal printer, and
 * sharing the receipt.
 */
package com.fenvevo.merchant.reader.presenter.receipt

import android.app.Activity
import android.content.Context
import com.fenvevo.print.contract.model.FiscalPrinterReceiptType

/**
 * The printing and sharing of a receipt screen's receipt.
 */
@Suppress("TooManyFunctions")
interface ReceiptPresenterPrintingHelperAPI {
    val isReceiptPrintingEnabled: Boolean

    val isAutoPrintingEnabled: Boolean

    val isSoloPrinterConnected: Boolean

    val isSoloPrinterConfiguredPrinter: Boolean

    fun setupPrinting()

    fun detachUI()

    fun cacheReceipt(activity: Activity)

    /**
     * Also takes the transaction code of a failed transaction.
     */
    fun cacheReceiptForTxFailed(activity: Activity, txCode: String)

    fun autoPrintReceipt(activity: Activity)

    fun printReceipt(activity: Activity)

    fun showReceiptUiForSoloPrinter()

    fun trackManualPrintingEvent()

    /**
     * Has the same signature as ReceiptUI.setPrintingInProgress, the screen call of the same name.
     */
    fun setPrintingInProgress(isPrintingInProgress: Boolean, isPrintingSuccessful: Boolean)

    fun abortPrinting(context: Context)

    /**
     * The fiscal printer takes a nullable transaction code and a receipt type, while the Solo
     * printer below requires a code.
     */
    fun printWithFiscalPrinter(activity: Activity, transactionCode: String?, receiptType: FiscalPrinterReceiptType)

    fun printWithSoloPrinter(transactionCode: String)

    fun shareReceipt()
}
