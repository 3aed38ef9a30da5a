/*
 * Shared transport state: a mutex, a transaction flag flow starting at false, and private power-on
 * and timeout constants.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

private const val POWER_STATE_ON: Byte = 49
private const val SEND_TIMEOUT_DEFAULT = 10000L

val readersMutex: Mutex = Mutex()

val readersTransactionState: MutableStateFlow<Boolean> = MutableStateFlow(false)
