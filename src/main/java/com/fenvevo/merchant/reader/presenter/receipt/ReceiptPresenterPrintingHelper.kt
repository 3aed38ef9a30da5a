/*
 * Drives receipt printing, caching and PDF sharing for one transaction through
 * ReceiptPrintingHelperApi, and reports progress to an optional ReceiptUI. isHistoryReceiptMode
 * picks which API calls are used: history calls take transactionCode and saleId, and success calls
 * take transactionReceiptUrls. Each print path sets isPrintingInProgress before it calls the API,
 * and abortPrinting reads that flag to decide whether to clear the cache. After detachUI, UI
 * updates are skipped but the API calls still run.
 */
package com.fenvevo.merchant.reader.presenter.receipt

import logging.Logger

import android.app.Activity
import android.content.Context

import com.fenvevo.analyticskit.Analytics
import com.fenvevo.base.analytics.util.trackEvent
import com.fenvevo.merchant.reader.print.analytics.ManualPrintAnalyticsEvent
import com.fenvevo.print.contract.ReceiptPrintingHelperApi
import com.fenvevo.print.contract.model.FiscalPrinterReceiptType
import com.fenvevo.print.contract.model.ReceiptDownloaderListener

import kotlinx.coroutines.runBlocking

import java.io.File

class ReceiptPresenterPrintingHelper(
    private var receiptUI: ReceiptUI?,
    private val analytics: Analytics,
    private val receiptPrintingHelperApi: ReceiptPrintingHelperApi,
    private val isHistoryReceiptMode: Boolean,
    private val transactionReceiptUrls: Map<String, String>?,
    private val transactionCode: String?,
    private val saleId: String?
) : ReceiptPresenterPrintingHelperAPI {

    private var isPrintingInProgress = false
    /**
     * Holds the first receipt that downloads successfully, so later shares reuse it. Nothing in
     * this class resets it.
     */
    private var receiptFile: File? = null

    /**
     * Needs a receipt source, meaning history mode or non-null URLs, and both API checks. For
     * example, success mode with null URLs gives false whatever the API reports.
     */
    override val isReceiptPrintingEnabled: Boolean
        get() = ((isHistoryReceiptMode || transactionReceiptUrls != null)
            && receiptPrintingHelperApi.isPrintingFeatureEnabled()
            && receiptPrintingHelperApi.isReceiptPrintingConfigured())

    override fun setupPrinting() {
        if (isReceiptPrintingEnabled) {
            receiptUI?.setPrintingUI(true)
        } else {
            receiptUI?.setPrintingUI(false)
        }
    }

    override fun detachUI() {
        receiptUI = null
    }

    override fun cacheReceipt(activity: Activity) {
        if (isHistoryReceiptMode) {
            receiptPrintingHelperApi.cacheReceiptImageForTxHistory(activity, transactionCode.orEmpty(), saleId)
        } else {
            receiptPrintingHelperApi.cacheReceiptImageForTxSuccess(activity, transactionReceiptUrls.orEmpty())
        }
    }

    override fun cacheReceiptForTxFailed(activity: Activity, txCode: String) {
        receiptPrintingHelperApi.cacheReceiptImageForTxFailed(activity, txCode)
    }

    override val isAutoPrintingEnabled: Boolean
        get() = receiptPrintingHelperApi.isAutoPrintingEnabled()

    override fun autoPrintReceipt(activity: Activity) {
        if (isAutoPrintingEnabled) {
            // The flag is set before printing starts, so abortPrinting keeps the cache while the
            // print runs.
            setPrintingInProgress(isPrintingInProgress = true, isPrintingSuccessful = false)
            receiptPrintingHelperApi.printReceiptForTxSuccess(activity, transactionReceiptUrls.orEmpty())
        } else {
            // When auto-printing is off, the receipt is cached for the current mode instead.
            cacheReceipt(activity)
        }
    }

    override fun printReceipt(activity: Activity) {
        setPrintingInProgress(isPrintingInProgress = true, isPrintingSuccessful = false)

        trackManualPrintingEvent()
        if (isHistoryReceiptMode) {
            receiptPrintingHelperApi.printReceiptForTxHistory(activity, transactionCode.orEmpty(), saleId)
        } else {
            receiptPrintingHelperApi.printReceiptForTxSuccess(activity, transactionReceiptUrls.orEmpty())
        }
    }

    override val isSoloPrinterConnected: Boolean
        get() = runBlocking {
            receiptPrintingHelperApi.isSoloPrinterConnected()
        }

    override val isSoloPrinterConfiguredPrinter: Boolean
        get() = receiptPrintingHelperApi.isSoloPrinterConfiguredPrinter()

    override fun showReceiptUiForSoloPrinter() {
        receiptUI?.setPrintingUI(true)
    }

    override fun trackManualPrintingEvent() {
        analytics.trackEvent(ManualPrintAnalyticsEvent)
    }

    override fun setPrintingInProgress(isPrintingInProgress: Boolean, isPrintingSuccessful: Boolean) {
        // The flag is stored even when no UI is attached, so abortPrinting still works after
        // detachUI. The flag goes back to false only when a caller passes false here.
        this.isPrintingInProgress = isPrintingInProgress
        receiptUI?.setPrintingInProgress(isPrintingInProgress, isPrintingSuccessful)
    }

    override fun abortPrinting(context: Context) {
        // The cache is cleared only if no print was started, or if a caller has since reset the
        // flag.
        if (!isPrintingInProgress) {
            receiptPrintingHelperApi.clearCache(context)
        }
    }

    /**
     * The transactionCode parameter shadows the constructor field, so this code is sent, while
     * saleId still comes from the constructor.
     */
    override fun printWithFiscalPrinter(activity: Activity, transactionCode: String?, receiptType: FiscalPrinterReceiptType) {
        receiptUI?.setPrintingUI(true)
        setPrintingInProgress(isPrintingInProgress = true, isPrintingSuccessful = false)
        receiptPrintingHelperApi.printWithFiscalPrinter(activity, transactionCode, saleId, receiptType)
    }

    override fun printWithSoloPrinter(transactionCode: String) {
        setPrintingInProgress(isPrintingInProgress = true, isPrintingSuccessful = false)
        receiptPrintingHelperApi.printWithSoloPrinter(transactionCode)
    }

    override fun shareReceipt() {
        // A receipt already downloaded is shared again without a new download
        receiptFile?.also {
            receiptUI?.displayShareSheet(it)
            // This returns from shareReceipt, so a receipt already cached is shown again without a
            // new download.
            return
        }

        receiptUI?.setProgressDialog(true)
        val listener = object : ReceiptDownloaderListener {
            override fun onComplete(receipt: File) {
                // The file is stored even if the UI has been detached, so the next share skips the
                // download.
                receiptFile = receipt
                receiptUI?.setProgressDialog(false)
                receiptUI?.displayShareSheet(receipt)
            }

            // Nothing is cached on failure, so the next shareReceipt call tries the download
            // again.
            override fun onError(ex: Exception) {
                receiptUI?.setProgressDialog(false)
                receiptUI?.showReceiptPDFDownloadError()
                Logger.error("Error while downloading the receipt: $ex")
            }
        }

        if (isHistoryReceiptMode) {
            receiptPrintingHelperApi.downloadReceiptAsPdfForTxHistory(transactionCode.orEmpty(), saleId, listener)
        } else {
            // Success mode sends both the transaction code and the URL map, and either one falls
            // back to empty when null.
            receiptPrintingHelperApi.downloadReceiptAsPdfForTxSuccess(transactionCode.orEmpty(), transactionReceiptUrls.orEmpty(), listener)
        }
    }
}
