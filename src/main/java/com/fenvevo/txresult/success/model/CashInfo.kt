/*
 * Carries the cash paid and cash back amounts as strings, not numbers.
 */
package com.fenvevo.txresult.success.model

data class CashInfo(
    val cashPaid: String,
    val cashBack: String
)
