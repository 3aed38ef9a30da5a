/*
 * Pairs an optional title resource Int with a required message resource Int.
 */
package com.fenvevo.txresult.success.model

data class TransactionSuccessNotification(
    val titleStringRes: Int?,
    val messageStringRes: Int
)
