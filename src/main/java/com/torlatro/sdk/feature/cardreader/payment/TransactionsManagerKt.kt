/*
 * Holds the finished-transaction constant of one, the lazy "TransactionsManager" log, and the lazy
 * "transactions" events loop.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

internal const val MAX_FINISHED_TRANSACTIONS = 1

val Log.Companion.TransactionsManager: Log by lazy { Log["TransactionsManager"] }

internal val transactionsEventsLoop = lazy { EventsLoop.create("transactions") }
