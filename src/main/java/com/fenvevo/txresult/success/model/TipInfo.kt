/*
 * Carries the tip amount as a string rather than a number.
 */
package com.fenvevo.txresult.success.model

data class TipInfo(
    val tipAmount: String
)
