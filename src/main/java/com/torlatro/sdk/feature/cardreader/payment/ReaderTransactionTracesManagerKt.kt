/*
 * Logger and compile-time switch for transaction state tracing.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.transactionTrace by lazy { Log[ "TransactionTrace"] }

internal const val TRACE_ENABLED = false
