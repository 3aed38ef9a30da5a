package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

/**
 * Created on first access and shared by every later caller.
 */
val Log.Companion.ReaderTransactionAuthorizer: Log by lazy { Log.transaction["ReaderTransactionAuthorizer"] }

private const val ONLINE_PIN_CONTEXT = "op"
