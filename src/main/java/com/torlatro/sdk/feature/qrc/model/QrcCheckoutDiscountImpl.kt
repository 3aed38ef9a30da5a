/*
 * Parcelable discount holding an optional amount or percentage, plus a name.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
class QrcCheckoutDiscountImpl internal constructor(
  override val amount: Long?,
  override val percentage: Double?,
  override val name: String,
) : QrcCheckout.Discount()
