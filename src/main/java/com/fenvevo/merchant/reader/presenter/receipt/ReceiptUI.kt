/*
 * Declares what the printing helper may change on the receipt screen: print controls, printing
 * progress, a progress dialog, a share sheet for a receipt file, and a download error.
 */
package com.fenvevo.merchant.reader.presenter.receipt

import java.io.File

/**
 * The receipt screen as its printing helper drives it.
 */
interface ReceiptUI {
    fun setPrintingUI(isPrintingAvailable: Boolean)

    fun setPrintingInProgress(isPrintingInProgress: Boolean, isPrintingSuccessful: Boolean)

    fun setProgressDialog(isShown: Boolean)

    fun displayShareSheet(receipt: File)

    fun showReceiptPDFDownloadError()
}
