/*
 * Holds the refunds manager's logger and constants for the finished-refund limit and backend
 * card-payment paths.
 */
@file:JvmName("RefundsManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.util.Log

/**
 * The logger is created on first access and reused afterwards.
 */
internal val Log.Companion.refundsManager by lazy {
    Log.get(
        "RefundsManager"
    )
}

private const val MAX_FINISHED_REFUNDS = 1
private const val URL_SUN_READ_CARD_PAYMENT = "payment/card"
private const val URL_SUN_CHECK_REFUNDABLE_CARD_PAYMENT = "payment/card/refundable"
