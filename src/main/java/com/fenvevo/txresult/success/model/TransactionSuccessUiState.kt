/*
 * Defaults describe an empty state: blank total, print button hidden, not printing, and no cash,
 * tip or notification.
 */
package com.fenvevo.txresult.success.model

data class TransactionSuccessUiState(
    val totalAmount: String = "",
    val showPrintButton: Boolean = false,
    val printingInProgress: Boolean = false,
    val cashInfo: CashInfo? = null,
    val tipInfo: TipInfo? = null,
    val transactionSuccessNotification: TransactionSuccessNotification? = null
)
