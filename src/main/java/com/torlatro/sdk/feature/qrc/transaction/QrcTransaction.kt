/*
 * Public face of a QR-code transaction, made up of its info, a cancel call and the states a caller
 * sees, where Completed and Failed carry the outcome.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcPayment

interface QrcTransaction {
  val info: QrcTransactionInfo

  fun cancel()

  sealed class State(private val name: String) {
    override fun toString(): String = name

    object Initial : State("Initial")
    // Session is being fetched and its socket connected
    object Starting : State("Starting")
    // Holds the session payload, mapped from the internal Subscribed state.
    class QrCodePayload(val payload: String) : State("QrCodePayload")
    object Scanned : State("Scanned")
    object Authorizing : State("Authorizing")
    class Completed(val payment: QrcPayment) : State("Completed")
    class Failed(val reason: QrcTransactionFailureReason) : State("Failed")
  }

  companion object
}
