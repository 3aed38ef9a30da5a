/*
 * Picks the learn-more texts for the PayPal QR code payment info screen from the user's country:
 * US users get the US strings and every other country, or none, gets the default strings.
 */
package com.torlatro.sdk.feature.qrc.paypal.payment

import android.content.Context
import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.paypal.R

internal class PayPalQrcPaymentInfoProviderImpl(
  private val userModule: UserModule,
  private val context: Context
) : PayPalQrcPaymentInfoProvider {

  /**
   * A getter, so the country is read again on every access and follows any change to countryId.
   */
  override val learnMoreBody: String
    get() = if (userModule.countryId == CountryId.US) {
      context.getString(R.string.paypal_qrc_payment_info_lean_more_body_us)
    } else {
      context.getString(R.string.paypal_qrc_payment_info_lean_more_body)
    }

  override val learnMoreFooter: String
    get() = if (userModule.countryId == CountryId.US) {
      context.getString(R.string.paypal_qrc_payment_info_lean_more_body_2_us)
    } else {
      context.getString(R.string.paypal_qrc_payment_info_lean_more_body_2)
    }
}
