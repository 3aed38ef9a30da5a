/*
 * Declares a logger tagged PaymentRefundsViewModel, created lazily on first use and exposed as an
 * internal extension on Log.Companion.
 */
@file:JvmName("PaymentRefundsViewModelKt")

package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.util.Log

private val paymentRefundsViewModelLog = lazy { Log["PaymentRefundsViewModel"] }

internal val Log.Companion.paymentRefundsViewModel by paymentRefundsViewModelLog
