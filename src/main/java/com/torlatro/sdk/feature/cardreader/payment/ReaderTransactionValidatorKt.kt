/*
 * Logger for transaction validation, plus constants: a cookie name, two request field names and
 * the approved card payment endpoint path.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.readerTransactionValidator by lazy { Log.transaction.get("ReaderTransactionValidator") }

internal const val KEY_COOKIES_CLIENT_SESSION_ID = "RP-SESS"
internal const val KEY_REQUEST_CLIENT_SESSION_ID = "sessionId"
internal const val KEY_REQUEST_EMV_PROTOCOL_FEATURE = "emvProtocolFeature"
internal const val RETRIEVE_PAYMENT = "cardpayment/approved"
