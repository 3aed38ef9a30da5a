/*
 * Private constants for the transaction timeout and transaction type codes.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

private const val TRANSACTION_TIMEOUT_SEC = 60
private const val TRANSACTION_TYPE_NO_SCA_CHALLENGE = 0
private const val TRANSACTION_TYPE_SCA_CHALLENGE = 1
