/*
 * Three event classes. Only the failure carries data, its FailureReason, so listeners tell the
 * events apart by type.
 */
package com.fenvevo.print.contract.event

import com.fenvevo.print.contract.model.FailureReason

/*
 * What the printing module posts on the event bus when a receipt print job ends.
 */

class ReceiptPrintingSucceededEvent

data class ReceiptPrintingFailedEvent(val reason: FailureReason)

class ReceiptImageDownloadFailedEvent
