/*
 * Plain holder of a transaction's id, currency, organization and checkout, with an optional
 * reference that defaults to null.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import java.util.Currency
import java.util.UUID

internal class QrcTransactionInfoInternalImpl(
  override val id: UUID,
  override val currency: Currency,
  override val organization: String,
  override val checkout: QrcCheckout,
  override val reference: String? = null
) : QrcTransactionInfoInternal
