/*
 * Maps each internal transaction state onto the smaller public state set, so several internal
 * steps show to callers as one public step.
 */
@file:JvmName("QrcTransactionImplKt")

package com.torlatro.sdk.feature.qrc.transaction

internal fun QrcTransactionInternal.State.toPublicState(): QrcTransaction.State = when (this) {
  is QrcTransactionInternal.State.Initial -> QrcTransaction.State.Initial
  is QrcTransactionInternal.State.FetchingUrl -> QrcTransaction.State.Starting
  is QrcTransactionInternal.State.HasSocket.Connecting -> QrcTransaction.State.Starting
  is QrcTransactionInternal.State.HasSocket.Subscribing -> QrcTransaction.State.Starting
  is QrcTransactionInternal.State.HasSocket.Subscribed -> QrcTransaction.State.QrCodePayload(session.payload)
  is QrcTransactionInternal.State.HasSocket.Scanned -> QrcTransaction.State.Scanned
  is QrcTransactionInternal.State.HasSocket.Processed -> QrcTransaction.State.Authorizing
  is QrcTransactionInternal.State.FetchingResult -> QrcTransaction.State.Authorizing
  is QrcTransactionInternal.State.Completed -> QrcTransaction.State.Completed(this.payment)
  is QrcTransactionInternal.State.Failed -> QrcTransaction.State.Failed(this.reason)
}
