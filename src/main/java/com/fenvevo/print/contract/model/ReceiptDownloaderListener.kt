/*
 * onComplete hands over the downloaded file; onError hands over the exception instead.
 */
package com.fenvevo.print.contract.model

import java.io.File

/**
 * Hears how a receipt PDF download ends.
 */
interface ReceiptDownloaderListener {
    fun onComplete(receipt: File)

    fun onError(ex: Exception)
}
