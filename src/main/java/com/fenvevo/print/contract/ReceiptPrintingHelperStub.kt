/*
 * Implements the receipt printing API as a no-op. Every Boolean query reports false, and every
 * print, cache and cash-drawer action does nothing. Both PDF download methods report failure to
 * their listener at once. All members go through the private stub helpers, so they share one path.
 */
package com.fenvevo.print.contract

import android.content.Context
import com.fenvevo.print.contract.model.FiscalPrinterReceiptType
import com.fenvevo.print.contract.model.ReceiptDownloaderListener
import javax.inject.Inject

class ReceiptPrintingHelperStub @Inject constructor() : ReceiptPrintingHelperApi {
    /**
     * Returns its argument unchanged; it is the one point each overridden member passes through.
     */
    private fun <T> stub(returnedValue: T): T {
        return returnedValue
    }

    private fun stubWithoutReturn() {
        stub(Unit)
    }

    private fun stubFalse(): Boolean {
        return stub(false)
    }

    /**
     * onError runs synchronously, before the download call returns, so a caller waiting on the
     * listener gets an IllegalStateException instead of no callback.
     */
    private fun stubAndCallListener(listener: ReceiptDownloaderListener) {
        stubWithoutReturn()
        listener.onError(IllegalStateException("Printing not supported!"))
    }

    override fun openCashDrawer(context: Context) {
        stubWithoutReturn()
    }
    override fun isCashDrawerEnabled(): Boolean {
        return stubFalse()
    }
    override fun shouldShowFiscalPrinterNotConnectedDialog(): Boolean {
        return stubFalse()
    }
    override fun isAutoPrintingEnabled(): Boolean {
        return stubFalse()
    }
    override fun isPrinterSelected(): Boolean {
        return stubFalse()
    }
    override fun isFiscalPrinterInstalled(): Boolean {
        return stubFalse()
    }

    override fun isReceiptPrintingConfigured(): Boolean {
        return stubFalse()
    }

    override fun isPrintingFeatureEnabled(): Boolean {
        return stubFalse()
    }

    override fun isPrintingEnabled(): Boolean {
        return stubFalse()
    }
    override fun isSoloPrinterConfiguredPrinter(): Boolean {
        return stubFalse()
    }

    /**
     * Returns false at once without suspending.
     */
    override suspend fun isSoloPrinterConnected(): Boolean {
        return stubFalse()
    }

    override fun printWithSoloPrinter(transactionId: String) {
        stubWithoutReturn()
    }

    /**
     * The nullable arguments are never read, so passing null here does not throw.
     */
    override fun printWithFiscalPrinter(context: Context?, transactionCode: String?, saleIdentifier: String?, receiptType: FiscalPrinterReceiptType) {
        stubWithoutReturn()
    }
    override fun printReceiptForTxSuccess(context: Context, receiptUrls: Map<String, String>) {
        stubWithoutReturn()
    }
    override fun printReceiptForTxHistory(context: Context, transactionCode: String, saleId: String?) {
        stubWithoutReturn()
    }

    override fun clearCache(context: Context) {
        stubWithoutReturn()
    }

    override fun cacheReceiptImageForTxHistory(context: Context, transactionCode: String, saleId: String?) {
        stubWithoutReturn()
    }
    override fun cacheReceiptImageForTxFailed(context: Context, transactionCode: String) {
        stubWithoutReturn()
    }
    override fun cacheReceiptImageForTxSuccess(context: Context, receiptUrls: Map<String, String>) {
        stubWithoutReturn()
    }

    /**
     * Download requests are the only members that report back; they fail through the listener
     * rather than by throwing.
     */
    override fun downloadReceiptAsPdfForTxHistory(transactionCode: String, saleId: String?, listener: ReceiptDownloaderListener) {
        stubAndCallListener(listener)
    }
    override fun downloadReceiptAsPdfForTxSuccess(transactionCode: String, receiptUrls: Map<String, String>, listener: ReceiptDownloaderListener) {
        stubAndCallListener(listener)
    }
}
