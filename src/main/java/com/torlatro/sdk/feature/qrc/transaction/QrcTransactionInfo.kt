/*
 * Declares what a QRC transaction is known by: the public id, the charge details the transaction
 * implementation reads, and the in-store session that the service returns.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import java.util.Currency
import java.util.UUID

/**
 * The transaction that a payment screen follows, by its [id].
 */
interface QrcTransactionInfo {
  val id: UUID
}

/**
 * What the transaction charges: its [checkout] under the merchant's [reference], for the merchant's
 * organization and currency.
 */
internal interface QrcTransactionInfoInternal : QrcTransactionInfo {
  /**
   * The currency the in-store session is created in.
   */
  val currency: Currency
  val organization: String
  val checkout: QrcCheckout
  /**
   * Null when the merchant gave no reference.
   */
  val reference: String?
}

/**
 * An in-store session of the QRC service: the QR code's [payload], and the WebSocket [wssUrl]
 * that follows it. [location] is the session's URL.
 */
internal class QrcSession(
  val uuid: String,
  val payload: String,
  val amount: Long,
  val location: String,
  val wssUrl: String,
)
