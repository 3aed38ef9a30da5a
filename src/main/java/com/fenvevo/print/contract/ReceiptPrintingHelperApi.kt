/*
 * Contract the transaction screens use to print. It covers capability checks, printing on the
 * SoloPrinter or fiscal path, caching receipt images and fetching PDFs. A transaction is addressed
 * by its code and optional sale id, or by the receipt URLs a successful transaction already holds.
 */
package com.fenvevo.print.contract

import android.content.Context
import com.fenvevo.print.contract.model.FiscalPrinterReceiptType
import com.fenvevo.print.contract.model.ReceiptDownloaderListener

/**
 * Receipt printing as the printing module offers it: the printers and cash drawer, and the
 * receipts of a transaction printed, cached or downloaded as a PDF.
 */
interface ReceiptPrintingHelperApi {
    fun openCashDrawer(context: Context)

    fun isCashDrawerEnabled(): Boolean

    fun shouldShowFiscalPrinterNotConnectedDialog(): Boolean

    fun isAutoPrintingEnabled(): Boolean

    fun isPrinterSelected(): Boolean

    fun isFiscalPrinterInstalled(): Boolean

    fun isReceiptPrintingConfigured(): Boolean

    fun isPrintingFeatureEnabled(): Boolean

    fun isPrintingEnabled(): Boolean

    fun isSoloPrinterConfiguredPrinter(): Boolean

    /**
     * The only suspending member, so it must be called from a coroutine; every other check is an
     * ordinary call that returns its value directly.
     */
    suspend fun isSoloPrinterConnected(): Boolean

    fun printWithSoloPrinter(transactionId: String)

    fun printWithFiscalPrinter(context: Context?, transactionCode: String?, saleIdentifier: String?, receiptType: FiscalPrinterReceiptType)

    fun printReceiptForTxSuccess(context: Context, receiptUrls: Map<String, String>)

    fun printReceiptForTxHistory(context: Context, transactionCode: String, saleId: String?)

    fun clearCache(context: Context)

    fun cacheReceiptImageForTxHistory(context: Context, transactionCode: String, saleId: String?)

    fun cacheReceiptImageForTxFailed(context: Context, transactionCode: String)

    fun cacheReceiptImageForTxSuccess(context: Context, receiptUrls: Map<String, String>)

    /**
     * PDF results come back through the listener's onComplete or onError instead of as a return
     * value.
     */
    fun downloadReceiptAsPdfForTxHistory(transactionCode: String, saleId: String?, listener: ReceiptDownloaderListener)

    fun downloadReceiptAsPdfForTxSuccess(transactionCode: String, receiptUrls: Map<String, String>, listener: ReceiptDownloaderListener)
}
