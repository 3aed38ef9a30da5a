package com.fenvevo.merchant.reader.serverdriven.model

/**
 * The "error" member of a backend answer.
 */
data class Error(
    val code: Int?,
    val message: String?,
)
