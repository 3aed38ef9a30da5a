package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

/**
 * Reader commands that the backend asks to run, in the conversation [context].
 */
class TransactionCommandsPayload(val protocolState: String, val context: String, val commands: List<ParametrisedCommand>)

/**
 * The last reader commands of a conversation that the backend has already finished.
 */
class TransactionCommandAndFinishedPayload(val commands: List<ParametrisedCommand>)
